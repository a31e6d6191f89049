/*
 * Parses an XML stream into a namespace-aware DOM document, and turns parser setup and parse
 * errors into IOException so callers handle one exception type.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public final class XPaths {
    private XPaths() {
    }

    /**
     * Parses an XML document; external entities are not read.
     */
    public static Document parse(InputStream content) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Secure processing makes the parser apply the JAXP processing limits; it is set on
            // the factory before the builder is made so the builder inherits it.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Without namespace awareness, getLocalName on the parsed nodes returns null.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(content);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }
}
