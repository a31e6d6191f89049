package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

import java.util.MissingResourceException;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * {@link MessagesBase} that supports having no string found
 * for a key
 */
public class Messages extends MessagesBase {

    protected Messages(String bundleName, ClassLoader cl) {
        super(bundleName, cl);
    }
    
    /**
     * Returns null rather than throwing MissingResourceException for an unknown key, which lets
     * HelpMessages fall back to another bundle.
     */
    @Override
    public String getStringImpl(String key){
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
