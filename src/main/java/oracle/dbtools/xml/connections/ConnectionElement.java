package oracle.dbtools.xml.connections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

/**
 * Represents the &lt;connection&gt; DOM element in a 
 *   Oracle Developer Data Connection Descriptor file (*.xml)
 * 
 * Each connection descriptor has one 'connection' element
 * and it may contain many 'attribute' sub-elements.
 *
 */
public class ConnectionElement implements ConnectionXmlElements
{
    private final String id;
    private final String label;
    private final List<AttributeElement> attributes = new ArrayList<>();
    
    /* map that contains the trimmed attribute ids as keys.
     * 
     * It keeps the attributes in their order of appearance.
     */
    private final Map<String,AttributeElement> idAttributeMap = new LinkedHashMap<>();

    /**
     * Builds the attribute list first and then indexes it. Both stay empty when the node has no
     * attribute children.
     */
    public ConnectionElement(XMLNode node)
    {
        id = XMLHelper.getAttributeNode(node, ID_ATTRIBUTE);
        label = XMLHelper.getNodeValue(node, LABEL_ELEMENT);
        
        XMLNode[] attributesElements = XMLHelper.getChildNodes(node, ATTRIBUTE_ELEMENT);
        if (attributesElements != null)
        {
            for (XMLNode attributeElement: attributesElements) {
                attributes.add(new AttributeElement(attributeElement));
            }
            
            // Attributes whose id is null or blank stay in the list but are left out of the map.
            // Duplicate trimmed ids share one key, for example " host" and "host". The later
            // attribute replaces the earlier value but keeps the first key's position.
            attributes.forEach((attr) -> {
                String id1 = attr.getId();
                if ((id1 == null) || (id1.trim().length() == 0))
                    return;
                
                id1 = id1.trim();
                idAttributeMap.put(id1, attr);
            });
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
     * @return an 'unmodifiable' list of the attributes,
     * in the order in which they were present in Connection XML file.
     */
    public List<AttributeElement> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }
    
    /**
     * @return an 'unmodifiable' (the internal structure is read-only)
     * map of ATTRIBUTE DOM elements, keyed by the attribute id, as present 
     * in the 'id' attribute. 
     * The 'id' is trimmed.
     */
    public Map<String,AttributeElement> getIdAttributeMap()
    {
        // This is a read-only view, so the map can only be filled by the constructor.
        return Collections.unmodifiableMap(idAttributeMap);
    }
}
