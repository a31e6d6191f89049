/*
 * Element and attribute names used when reading action XML; the classes that read that XML
 * implement this interface so they can use the names unqualified.
 */
package oracle.dbtools.xml.actions;

public interface ActionsXmlElements {
    /**
     * Read from both item and folder nodes, and used by ActionFile to group them.
     */
    public static final String TYPE_ATTRIBUTE = "type";

    /**
     * The container element; its item and folder children become ItemElement and
     * ActionFolderElement objects.
     */
    public static final String ITEMS_ELEMENT = "items";
    public static final String ITEM_ELEMENT = "item";
    public static final String FOLDER_ELEMENT = "folder";

    public static final String CLASSNAME_ATTRIBUTE = "className";
    public static final String CONFIRMATION_ELEMENT = "confirmation";
    public static final String HELP_ELEMENT = "help";
    public static final String ICONNAME_ELEMENT = "iconName";
    public static final String NAME_ELEMENT = "name";
    public static final String LABEL_ELEMENT = "label";
    public static final String PROMPT_ELEMENT = "prompt";
    public static final String RELOADPARENT_ATTRIBUTE = "reloadParent";
    public static final String REMOVEFROMPARENT_ATTRIBUTE = "removeFromParent";
    public static final String REQUIREDFEATURES_ATTRIBUTE = "requiredFeatures";
    public static final String RELOAD_ATTRIBUTE = "reload";
    public static final String SQL_ELEMENT = "sql";
    public static final String TITLE_ELEMENT = "title";
    public static final String VALUE_ELEMENT = "value";
    /**
     * Parsed as a double by ActionFolderElement.
     */
    public static final String WEIGHT_ATTRIBUTE = "weight";
}
