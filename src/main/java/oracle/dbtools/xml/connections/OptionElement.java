package oracle.dbtools.xml.connections;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

/**
 * Represents the &lt;option&gt; DOM element in a 
 * Oracle Developer Data Connection Descriptor file (*.xml)
 */
public class OptionElement implements ConnectionXmlElements
{
    /**
     * These fields are not final and are package-visible, so code in this package can reassign
     * them.
     */
    String value;
    String label;

    public OptionElement(XMLNode node) {
        // The label comes from a child label element, and the value comes from the value
        // attribute.
        label = XMLHelper.getNodeValue(node, LABEL_ELEMENT);
        value = XMLHelper.getAttributeNode(node, VALUE_ATTRIBUTE);
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
