/*
 * Builds a descriptor from a parsed XML document by finding the document's connection child node
 * and parsing it into a ConnectionElement, whose id and label are copied into this object. Because
 * the constructor is private, createDescriptor is the only way to obtain an instance.
 */
package oracle.dbtools.xml.connections;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

public class ConnectionFile implements ConnectionXmlElements {

    private final String id;
    private final String label;

    public static ConnectionFile createDescriptor(XMLDocument doc) {
        // This stays null when the document has no connection child, so callers must check the
        // result.
        ConnectionFile desc = null;
        XMLNode navNode = (XMLNode) XMLHelper.getChildNode(doc, CONNECTION_ELEMENT);
        if(navNode != null)
        {
            desc = new ConnectionFile(navNode);
        }
        return desc;
    }
    
    private final ConnectionElement connection;


    private ConnectionFile(XMLNode node) {
        connection = new ConnectionElement(node);
        this.id = connection.getId();
        this.label = connection.getLabel();
        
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
     * 
     * @return the connection
     */
    public ConnectionElement getConnection()
    {
        return connection;
    }
}
