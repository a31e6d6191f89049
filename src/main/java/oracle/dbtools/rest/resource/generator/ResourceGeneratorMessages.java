package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The messages of the resource generators, held in {@code ResourceGeneratorMessages.properties}.
 */
public final class ResourceGeneratorMessages {
    private ResourceGeneratorMessages() {
    }

    /**
     * Builds a message from this class's message bundle, by id, with the given arguments.
     */
    public static Translatable from(String id, Object... args) {
        return new TranslatableMessage(ResourceGeneratorMessages.class, id, "", args);
    }
}
