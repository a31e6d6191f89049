package oracle.dbtools.http.errors;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * What part of a request was at fault, and why.
 */
public final class Reason {
    private final String name;
    private final Translatable message;

    private Reason(String name, Translatable message) {
        this.name = name;
        this.message = message;
    }

    public static Reason reason(String name, Translatable message) {
        return new Reason(name, message);
    }

    /** @return the reasons as {@code name: message} lines, or null when there are none */
    static String text(Reason... reasons) {
        // A null and an empty array both give a null message.
        if (reasons == null || reasons.length == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Reason reason : reasons) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // Messages are rendered in the JVM's default locale. Two reasons give two lines, each
            // a name, a colon and a message.
            text.append(reason.name).append(": ").append(reason.message.toString(Locale.getDefault()));
        }
        return text.toString();
    }
}
