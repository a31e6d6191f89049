/*
 * Reads the text of the title and prompt children of a confirmation node, each null when its child
 * is absent; ItemElement builds one from its confirmation child.
 */
package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;

import org.w3c.dom.Node;

public class ConfirmationElement implements ActionsXmlElements {
    private final String title;
    private final String prompt;
    
    ConfirmationElement(Node node) {
        Node titleElement = XMLHelper.getChildNode(node, TITLE_ELEMENT);
        this.title = titleElement != null ? titleElement.getTextContent() : null;
        Node promptElement = XMLHelper.getChildNode(node, PROMPT_ELEMENT);
        this.prompt = promptElement != null ? promptElement.getTextContent() : null;
    }
    
    public String getTitle() {
        return title;
    }

    public String getPrompt() {
        return prompt;
    }
}
