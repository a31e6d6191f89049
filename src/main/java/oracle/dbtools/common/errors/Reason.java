package oracle.dbtools.common.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Why a request failed: the part of the request at fault and a message.
 */
public final class Reason {
    private final String name;
    private final Translatable message;

    private Reason(String name, Translatable message) {
        this.name = name;
        this.message = message;
    }

    /**
     * Either part may be null. When the message is null, Problem.Instance.message falls back to
     * the product error message.
     */
    public static Reason of(String name, Translatable message) {
        return new Reason(name, message);
    }

    public String name() {
        return name;
    }

    public Translatable message() {
        return message;
    }
}
