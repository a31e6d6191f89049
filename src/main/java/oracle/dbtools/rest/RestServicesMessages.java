package oracle.dbtools.rest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The messages of the REST services, held in {@code RestServicesMessages.properties}.
 */
public final class RestServicesMessages {
    private RestServicesMessages() {
    }

    public static Translatable from(String id, Object... args) {
        // The class names the bundle and the id is the key; args fill its placeholders.
        return new TranslatableMessage(RestServicesMessages.class, id, "", args);
    }
}
