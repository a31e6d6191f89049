package oracle.dbtools.common.xml;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes objects as XML through JAXB (which needs a JAXB
 * implementation on the class path at run time).
 */
public class JAXBContexts {

    /**
     * Where {@link XMLSerializerOptions} are made.
     */
    public interface Serializers {
        XMLSerializerOptions.Builder options();
    }

    public Serializers xmlSerializers() {
        // Each call to options() makes a new builder, so settings never carry over between
        // callers.
        return XMLSerializerOptions.Builder::new;
    }

    /**
     * @return the object of the type read from the XML
     * @param classes the other classes the XML may hold
     */
    public <T> T read(InputStream in, Class<T> type, Class<?>... classes) throws JAXBException {
        // A new JAXB context is built on every call, with the type first so that it is always
        // bound. cast throws ClassCastException when the root element maps to some other class.
        return type.cast(JAXBContext.newInstance(all(type, classes)).createUnmarshaller().unmarshal(in));
    }

    /**
     * Writes the object as XML.
     *
     * @param classes the object's class and the other classes it holds
     */
    public void write(OutputStream out, XMLSerializerOptions options, Object value, Class<?>... classes) throws JAXBException {
        // The object is marshalled to a DOM first so that text nodes can be turned into CDATA
        // before output. With no node given, the result holds a new Document.
        DOMResult dom = new DOMResult();
        JAXBContext.newInstance(classes).createMarshaller().marshal(value, dom);
        Document document = (Document) dom.getNode();
        cdata(document, document.getDocumentElement(), options);
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // The output property is the negation of the option: emitting the declaration means
            // not omitting it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, options.emitDecl() ? "no" : "yes");
            // At indent 0 (or below), INDENT is not set, so the transformer keeps its default of
            // no line breaks.
            if (options.indent() > 0) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // The width is set through the Apache xslt extension key, because the standard
                // INDENT property has no width.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(options.indent()));
            }
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            // Transform failures are reported as JAXBException, so write throws a single checked
            // type.
            throw new JAXBException(e);
        }
    }

    // turns the text of the elements named in the options into CDATA sections
    private static void cdata(Document document, Element element, XMLSerializerOptions options) {
        // An element without a namespace is matched against a QName with the empty namespace,
        // which is the same as a QName built from just a local part.
        QName name = new QName(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(), element.getLocalName());
        // Only text directly under a named element is changed. The flag is not passed down to
        // nested elements, which are tested by their own names.
        boolean cdata = options.cdata().contains(name);
        NodeList children = element.getChildNodes();
        // The length is read on every pass, and replaceChild swaps nodes in place, so the indexes
        // stay valid.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                cdata(document, (Element) child, options);
            } else if (cdata && child.getNodeType() == Node.TEXT_NODE) {
                element.replaceChild(document.createCDATASection(child.getNodeValue()), child);
            }
        }
    }

    private static Class<?>[] all(Class<?> type, Class<?>... classes) {
        // Example: type A with classes [B, C] gives [A, B, C].
        Class<?>[] all = new Class<?>[classes.length + 1];
        all[0] = type;
        System.arraycopy(classes, 0, all, 1, classes.length);
        return all;
    }
}
