package oracle.xml.parser.v2;

import org.w3c.dom.Document;

/**
 * Stand-in for the XDK's DOM document, read by the stand-in {@link DOMParser}.
 */
public interface XMLDocument extends XMLNode, Document {
}
