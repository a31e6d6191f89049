/*
 * A folder in an action XML tree that reads its own nested items and folders through ItemsElement,
 * and adds a name taken from its name child, a type attribute and a numeric weight attribute.
 */
package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class ActionFolderElement extends ItemsElement implements TypedElement {
    private final String name;
    private final String type;
    private final Double weight;
    
    ActionFolderElement(XMLNode node) {
        super(node);
        XMLNode titleElement = (XMLNode) XMLHelper.getChildNode(node, NAME_ELEMENT);
        this.name = titleElement != null ? titleElement.getTextContent() : null;
        this.type = XMLHelper.getAttributeNode(node, TYPE_ATTRIBUTE);
        String weightStr = XMLHelper.getAttributeNode(node, WEIGHT_ATTRIBUTE);
        // A missing weight gives 1.0, text such as "2.5" gives 2.5, and text that is not a number
        // gives NaN instead of failing construction.
        if (weightStr != null) {
            Double parsedWeight = null;
            try {
                parsedWeight = Double.parseDouble(weightStr);
            } catch (NumberFormatException nfe) {
                // Unparsable weight
                parsedWeight = Double.NaN;
            }
            // A NaN weight compares unequal to every value, including itself, so code that sorts
            // folders by weight has to allow for it.
            this.weight = parsedWeight;
        } else {
            // No weight, default is 1
            this.weight = 1.0;
        }
    }
    
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Double getWeight() {
        return weight;
    }
}
