/*
 * Reads one attribute element of a connection descriptor DOM node into final fields: its id, type,
 * group, when and default XML attributes, the text of its label child, and one OptionElement per
 * option child. All parsing happens in the constructor, and the getters only return the stored
 * values, with options exposed as a read-only view.
 */
package oracle.dbtools.xml.connections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

/**
 * Represents the &lt;attribute&gt; DOM element in a 
 * Oracle Developer Data Connection Descriptor file (*.xml)
 */
public class AttributeElement implements ConnectionXmlElements
{
    private final String id;
    private final String label;
    private final String type;
    private final String group;
    private final String when;
    private final String defaultValue;
    private final List<OptionElement> options = new ArrayList<>();

    
    public AttributeElement(XMLNode node)
    {
        // The id is kept untrimmed here; ConnectionElement trims it when it keys its id map.
        id = XMLHelper.getAttributeNode(node, ID_ATTRIBUTE);
        label = XMLHelper.getNodeValue(node, LABEL_ELEMENT);
        type = XMLHelper.getAttributeNode(node, TYPE_ATTRIBUTE);
        group = XMLHelper.getAttributeNode(node, GROUP_ATTRIBUTE);
        when = XMLHelper.getAttributeNode(node, WHEN_ATTRIBUTE);
        defaultValue = XMLHelper.getAttributeNode(node, DEFAULT_ATTRIBUTE);
        
        XMLNode[] optionsElements = XMLHelper.getChildNodes(node, OPTION_ELEMENT);
        // A null result from getChildNodes leaves the options list empty instead of failing.
        if (optionsElements != null)
        {
            // Options keep the order in which getChildNodes returns them.
            for (XMLNode optionElement : optionsElements) {
                options.add(new OptionElement(optionElement));
            }
        }
    }
    
    
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }
    
    
    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }


    /**
     * @return the type
     */
    public String getType() {
        return type;
    }


    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    
    /**
     * @return the when
     */
    public String getWhen() {
        return when;
    }

    
    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
        return defaultValue;
    }


    /**
     * @return the options
     */
    public List<OptionElement> getOptions() { 
        // This is a read-only view backed by the internal list, so callers cannot add or remove
        // options.
        return Collections.unmodifiableList(options);
    }
    
}
