package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Base of the message bundle singletons: strings, formatted messages, integers and images (a class path resource
 * named by the key's value) read from one resource bundle. A missing bundle or key gives the key itself.
 */
public class MessagesBase {

    private final String bundleName;
    private final ClassLoader loader;
    private ResourceBundle bundle;

    /**
     * The loader resolves both the bundle and the image resources its values name.
     */
    protected MessagesBase(String bundleName, ClassLoader loader) {
        this.bundleName = bundleName;
        this.loader = loader;
    }

    /**
     * @return the bundle; an empty one when it is not on the class path
     */
    public synchronized ResourceBundle getResourceBundle() {
        // Loaded on first use, once per instance; synchronized so concurrent first calls load it
        // only once.
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
            } catch (MissingResourceException e) {
                oracle.dbtools.util.Logger.warn(MessagesBase.class, "No message bundle " + bundleName);
                // An empty bundle makes every getString throw MissingResourceException, so each
                // lookup returns the key itself, and the warning is logged only once per instance.
                bundle = new ListResourceBundle() {
                    @Override
                    protected Object[][] getContents() {
                        return new Object[0][];
                    }
                };
            }
        }
        return bundle;
    }

    public String getStringImpl(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String formatImpl(String key, Object... arguments) {
        String pattern = getStringImpl(key);
        // Without arguments the pattern is returned as is, so quotes and braces in it are not
        // processed by MessageFormat.
        return (pattern == null || arguments == null || arguments.length == 0) ? pattern
                : MessageFormat.format(pattern, arguments);
    }

    public Integer getIntegerImpl(String key) {
        try {
            // A value that does not parse as an integer after trimming gives null; a missing key
            // gives the key text, which then has to parse.
            return Integer.valueOf(getStringImpl(key).trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public Image getImageImpl(String key) {
        URL url = imageURL(key);
        return (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url);
    }

    public Icon getIconImpl(String key) {
        URL url = imageURL(key);
        return (url == null) ? null : new ImageIcon(url);
    }

    private URL imageURL(String key) {
        String path = getStringImpl(key);
        // The key's value is a class path resource name; a missing resource gives a null image or
        // icon.
        return (path == null) ? null : loader.getResource(path);
    }
}
