/*
 * Stand-in for the XDK's DOM node: every node of a document read by the stand-in DOMParser is one (a view
 * over the JDK's DOM).
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * Only Node's methods, unlike the XDK's XMLNode class, which adds its own.
 */
public interface XMLNode extends Node {
}
