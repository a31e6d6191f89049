package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message held under an id in the resource bundle named after a class (for
 * {@code a.b.FooMessages} the bundle {@code a/b/FooMessages.properties}),
 * formatted with {@link MessageFormat} when it has arguments.
 */
public class TranslatableMessage implements Translatable {
    private final Class<?> type;
    private final String id;
    private final String defaultText;
    private final Object[] args;

    public TranslatableMessage(Class<?> type, String id, String defaultText) {
        this(type, id, defaultText, new Object[0]);
    }

    public TranslatableMessage(Class<?> type, String id, String defaultText, Object... args) {
        this.type = type;
        this.id = id;
        this.defaultText = defaultText;
        // A null argument array becomes empty, so toString never hits null.
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * A text that is shown as it is.
     */
    public TranslatableMessage(String text) {
        this(null, null, text);
    }

    @Override
    public String toString(Locale locale) {
        String pattern = pattern(locale);
        // Without arguments the pattern is returned raw; with arguments MessageFormat treats
        // quotes and braces specially, so "it''s" is needed for an apostrophe.
        return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
    }

    private String pattern(Locale locale) {
        if (type != null) {
            try {
                // Looked up on every call, through the class's own loader, so bundles beside that
                // class are found; a missing bundle or key throws MissingResourceException.
                return ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader()).getString(id);
            } catch (MissingResourceException e) {
                // fall back to the default text
            }
        }
        // String.valueOf shows a null id as "null" instead of throwing.
        return defaultText == null || defaultText.isEmpty() ? String.valueOf(id) : defaultText;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }
}
