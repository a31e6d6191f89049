package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Makes {@link Translatable}s.
 */
public final class Translatables {
    private Translatables() {
    }

    /**
     * @return a text shown as it is in every language
     */
    public static Translatable notTranslatable(String text) {
        // The type is null, so no bundle is searched and no arguments are formatted.
        return new TranslatableMessage(text);
    }
}
