package oracle.dbtools.common.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;

/**
 * The language a request is answered in. The resources ship in one language
 * only, so every language reads the same resources.
 */
public final class Localization {
    private final Locale locale;

    private Localization(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the language the request prefers (its Accept-Language)
     */
    public static Localization choose(HttpServletRequest request) {
        return new Localization(request.getLocale());
    }

    /**
     * @return the resources in this language
     */
    public Resources resources(ResourcesContainer resources) {
        return resources;
    }

    public Locale locale() {
        return locale;
    }
}
