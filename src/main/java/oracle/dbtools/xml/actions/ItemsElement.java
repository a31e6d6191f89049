/*
 * Collects the item and folder children of one node as ItemElement and ActionFolderElement
 * objects, and serves as the base class that lets ActionFolderElement hold nested items and
 * folders of its own.
 */
package oracle.dbtools.xml.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class ItemsElement implements ActionsXmlElements {
    private List<ItemElement> items = new ArrayList<ItemElement>();
    private List<ActionFolderElement> folders = new ArrayList<ActionFolderElement>();

    public ItemsElement(XMLNode node) {
        // A null node leaves both lists empty instead of failing.
        if (node == null)
            return;
        // Items are read before folders, and each list keeps document order.
        XMLNode[] itemNodes = XMLHelper.getChildNodes(node, ITEM_ELEMENT);
        for (XMLNode itemNode : itemNodes) {
            items.add(new ItemElement(itemNode));
        }
        XMLNode[] folderNodes = XMLHelper.getChildNodes(node, FOLDER_ELEMENT);
        for (XMLNode folderNode : folderNodes) {
            folders.add(new ActionFolderElement(folderNode));
        }
    }

    public List<ItemElement> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<ActionFolderElement> getFolders() {
        return Collections.unmodifiableList(folders);
    }
}
