/*
 * Stand-in for the XDK's DOM document, read by the stand-in DOMParser.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

/**
 * An interface in this stub, unlike the XDK, where XMLDocument is a class.
 */
public interface XMLDocument extends XMLNode, Document {
}
