package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * Stand-in for the XDK's DOM node: every node of a document read by the stand-in {@link DOMParser} is one (a view
 * over the JDK's DOM).
 */
public interface XMLNode extends Node {
}
