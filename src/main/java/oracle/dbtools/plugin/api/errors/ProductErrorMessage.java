package oracle.dbtools.plugin.api.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A numbered product error: its code and its message.
 */
public interface ProductErrorMessage {
    /** @return the code, e.g. 25001 */
    int code();

    /**
     * The text shown with the code.
     */
    Translatable message();
}
