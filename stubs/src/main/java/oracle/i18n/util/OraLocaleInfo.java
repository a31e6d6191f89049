/*
 * Stand-in for Oracle's i18n locale information: the java.util.Locale whose month and day names the Oracle date
 * formats use.
 */
package oracle.i18n.util;

import java.util.Locale;

public final class OraLocaleInfo {

    private final Locale locale;

    private OraLocaleInfo(Locale locale) {
        this.locale = locale;
    }

    public static OraLocaleInfo getInstance(Locale locale) {
        return new OraLocaleInfo(locale == null ? Locale.getDefault() : locale);
    }

    public Locale getLocale() {
        return locale;
    }
}
