package oracle.dbtools.common.locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;

/**
 * The language a request is answered in. The resources ship in one language
 * only, so every language reads the same resources.
 */
public final class Localization {
    private Localization() {
    }

    /**
     * @return the language of the request's answer: the one the resources ship in
     */
    public static Localization choose(HttpServletRequest request) {
        // The request is not consulted, since every language reads the same resources.
        return new Localization();
    }

    /**
     * @return the resources in this language
     */
    public Resources resources(ResourcesContainer resources) {
        // Returned as given; no language-specific view is made.
        return resources;
    }
}
