/*
 * Builds an index of the item and folder entries found under the items child of an action XML
 * document. createDescriptor looks for that child and returns null when it is absent. The
 * constructor then walks the items and then the folders that ItemsElement reads, keeping both
 * lists and grouping each entry that has a non-blank type under its trimmed type in a sorted map.
 * The accessors hand out read-only views of these collections.
 */
package oracle.dbtools.xml.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

public class ActionFile implements ActionsXmlElements {
    public static ActionFile createDescriptor(XMLDocument doc) {
        ActionFile desc = null;
        
        XMLNode navNode = (XMLNode) XMLHelper.getChildNode(doc, ITEMS_ELEMENT);
        if (navNode != null)
            desc = new ActionFile(navNode);
        return desc;
    }
    
    private final List<ItemElement> items = new ArrayList<ItemElement>();
    /**
     * TreeMap keeps types in natural string order; within one type, items come before folders,
     * each in document order.
     */
    private final Map<String, List<TypedElement>> typeMap = new TreeMap<String, List<TypedElement>>();
    private final List<ActionFolderElement> folders = new ArrayList<ActionFolderElement>();

    private ActionFile(XMLNode node) {
        final ItemsElement itemsElement = new ItemsElement(node);
        itemsElement.getItems().forEach((item) -> {
            items.add(item);
            String type = item.getType();
            // An item with a missing or blank type still goes into the items list but is left out
            // of the type map.
            if (type == null || type.trim().length() == 0)
                return;
            // Trimming makes " table " and "table" share one key.
            type = type.trim();
            List<TypedElement> typedElements = typeMap.get(type);
            if (typedElements == null) {
                typedElements = new ArrayList<TypedElement>();
                typeMap.put(type, typedElements);
            }
            typedElements.add(item);
        });
        itemsElement.getFolders().forEach((folder) -> {
            folders.add(folder);
            String type = folder.getType();
            // Same rule as for items: a typeless folder is listed but not indexed by type.
            if (type == null || type.trim().length() == 0)
                return;
            type = type.trim();
            List<TypedElement> typedElements = typeMap.get(type);
            if (typedElements == null) {
                typedElements = new ArrayList<TypedElement>();
                typeMap.put(type, typedElements);
            }
            typedElements.add(folder);
        });
    }
    
    public Map<String, List<TypedElement>> getTypeMap() {
        return Collections.unmodifiableMap(typeMap);
    }

    public List<ItemElement> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<ActionFolderElement> getFolders() {
        return Collections.unmodifiableList(folders);
    }
}
