/*
 * Reads one item node of an action XML file into final fields: flags and names from attributes,
 * text from child elements, a confirmation object and a list of prompts. All parsing happens in
 * the package-private constructor, which ItemsElement calls for each item child; the getters only
 * return what it stored. Missing children and attributes give null, while the three Boolean flags
 * come out false when their attribute is absent.
 */
package oracle.dbtools.xml.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class ItemElement implements ActionsXmlElements, TypedElement {
    /** Optional action class */
    private final String className;

    /**
     * Null when the item has no confirmation child.
     */
    private final ConfirmationElement confirmation;
    
    /** The help text */
    private final String help;
    
    /** The Node's icon */
    private final String iconName;
    
    /**
     * One entry for each prompt child, in document order; left empty when there are none.
     */
    private final List<PromptElement> prompts = new ArrayList<PromptElement>();
    
    /** The required features, if specified */
    private final String requiredFeature;
    
    /** If true refresh this Node (default:false) */
    private final Boolean reload;
    
    /** If true refresh Node's parent Node (default:false) */
    private final Boolean reloadParent;
    
    /** If true remove Node from its parent (default:false) */
    private final Boolean removeFromParent;

    /** The SQL text of the item */
    private final String sql;
    
    /** The Node's title */
    private final String title;
    
    /**
     * The raw type attribute, not trimmed; ActionFile trims it when it builds its type map.
     */
    private final String type;
    
    ItemElement(XMLNode node) {
        XMLNode[] promptElements = XMLHelper.getChildNodes(node, PROMPT_ELEMENT);
        // With the null check, the prompt list simply stays empty when no array comes back.
        if(promptElements!=null){
            for(XMLNode promptElement : promptElements) {
                this.prompts.add(new PromptElement(promptElement));
            }
        }
        String reloadStr = XMLHelper.getAttributeNode(node, RELOAD_ATTRIBUTE);
        // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
        // (null) or other text such as "yes" or "1" gives false, and the same holds for the next
        // two flags.
        this.reload = Boolean.valueOf(reloadStr);

        String reloadParentStr = XMLHelper.getAttributeNode(node, RELOADPARENT_ATTRIBUTE);
        this.reloadParent = Boolean.valueOf(reloadParentStr);
        String reloadFromParentStr = XMLHelper.getAttributeNode(node, REMOVEFROMPARENT_ATTRIBUTE);
        this.removeFromParent = Boolean.valueOf(reloadFromParentStr);
        
        // Kept as the raw attribute string, null when absent, and not split into separate features
        // here.
        this.requiredFeature = XMLHelper.getAttributeNode(node, REQUIREDFEATURES_ATTRIBUTE);
        this.className = XMLHelper.getAttributeNode(node, CLASSNAME_ATTRIBUTE);
        this.type = XMLHelper.getAttributeNode(node, TYPE_ATTRIBUTE);
        
        XMLNode sqlElement = (XMLNode) XMLHelper.getChildNode(node, SQL_ELEMENT);
        // getTextContent joins the text of the whole subtree, so any markup nested inside sql is
        // flattened into one string; the same holds for title, help and iconName.
        this.sql = sqlElement != null ? sqlElement.getTextContent() : null;
        XMLNode titleElement = (XMLNode) XMLHelper.getChildNode(node, TITLE_ELEMENT);
        this.title = titleElement != null ? titleElement.getTextContent() : null;
        XMLNode helpElement = (XMLNode) XMLHelper.getChildNode(node, HELP_ELEMENT);
        this.help = helpElement != null ? helpElement.getTextContent() : null;
        XMLNode confirmationElement = (XMLNode) XMLHelper.getChildNode(node, CONFIRMATION_ELEMENT);
        this.confirmation = confirmationElement != null ? new ConfirmationElement(confirmationElement) : null;
        XMLNode iconElement = (XMLNode) XMLHelper.getChildNode(node, ICONNAME_ELEMENT);
        this.iconName = iconElement != null ? iconElement.getTextContent() : null;
    }
    
    public String getClassName() {
        return className;
    }
    
    public ConfirmationElement getConfirmation() {
        return confirmation;
    }
    
    public String getHelp() {
        return help;
    }
    
    public String getIconName() {
        return iconName;
    }
    
    /**
     * A read-only view; the list is filled only in the constructor.
     */
    public List<PromptElement> getPrompts() {
        return Collections.unmodifiableList(prompts);
    }
    
    public String getRequiredFeature() {
        return requiredFeature;
    }
    
    public Boolean getReload() {
        return reload;
    }
    
    public Boolean getReloadParent() {
        return reloadParent;
    }
    
    public Boolean getRemoveFromParent() {
        return removeFromParent;
    }
    
    public String getSql() {
        return sql;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getType() {
        return type;
    }
}
