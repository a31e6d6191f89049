package oracle.dbtools.xml.connections;

/**
 * Contains the DOM element and DOM attribute names used in the
 * Connection Descriptor XML file 
 */
public interface ConnectionXmlElements {

    /**
     * These names are matched against the descriptor XML. Renaming one changes which elements or
     * attributes are read in every file.
     */
    String CONNECTION_ELEMENT = "connection";
    String LABEL_ELEMENT = "label";
    String OPTION_ELEMENT = "option";
    String ATTRIBUTE_ELEMENT = "attribute";
    String VALUE_ATTRIBUTE = "value";
    String TYPE_ATTRIBUTE = "type";
    String GROUP_ATTRIBUTE = "group";
    String WHEN_ATTRIBUTE = "when";
    String ID_ATTRIBUTE = "id";
    String DEFAULT_ATTRIBUTE = "default";
   
  
}
