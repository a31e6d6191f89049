package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLNode;

/**
 * Reads child elements, attributes and element text of the XDK DOM.
 */
public final class XMLHelper {

    private XMLHelper() {
    }

    /**
     * @return the first child element with the name, or null
     */
    public static Node getChildNode(Node node, String name) {
        XMLNode[] children = getChildNodes(node, name);
        return children.length == 0 ? null : children[0];
    }

    /**
     * @return the child elements with the name, in document order; empty, never null
     */
    public static XMLNode[] getChildNodes(Node node, String name) {
        List<XMLNode> found = new ArrayList<>();
        // A null node gives an empty array.
        if (node != null) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Matches by local name, so a prefixed element ns:name matches name; nodes built
                // without namespaces give no local name, and their node name is compared instead.
                if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(child))) {
                    // Assumes the XDK DOM; a child element of another DOM implementation would
                    // throw ClassCastException here.
                    found.add((XMLNode) child);
                }
            }
        }
        return found.toArray(new XMLNode[0]);
    }

    /**
     * @return the value of the node's attribute, or null when it has none
     */
    public static String getAttributeNode(Node node, String attribute) {
        // Only elements have attributes; other nodes and a null node give null.
        Node attr = (node == null || node.getAttributes() == null) ? null : node.getAttributes().getNamedItem(attribute);
        return attr == null ? null : attr.getNodeValue();
    }

    /**
     * @return the text of the node's first child element with the name, or null
     */
    public static String getNodeValue(Node node, String childName) {
        Node child = getChildNode(node, childName);
        return child == null ? null : child.getTextContent();
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
