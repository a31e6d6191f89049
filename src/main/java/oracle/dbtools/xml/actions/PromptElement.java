package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

/**
 * A &lt;prompt type=".."&gt;&lt;label/&gt;&lt;value/&gt;&lt;/prompt&gt; of an action item: a value the user is asked
 * for before the item's SQL runs.
 */
public class PromptElement implements ActionsXmlElements {
    private final String label;
    private final String value;
    private final String type;

    /**
     * Read once at construction: label and value come from child elements, type from an attribute.
     */
    PromptElement(XMLNode node) {
        this.label = XMLHelper.getNodeValue(node, LABEL_ELEMENT);
        this.value = XMLHelper.getNodeValue(node, VALUE_ELEMENT);
        this.type = XMLHelper.getAttributeNode(node, TYPE_ATTRIBUTE);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
