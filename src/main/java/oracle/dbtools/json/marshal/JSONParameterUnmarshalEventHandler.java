package oracle.dbtools.json.marshal;

/**
 * Turns the value of some properties of a JSON object into a value of its own kind.
 */
public interface JSONParameterUnmarshalEventHandler extends JSONUnmarshalEventHandler {
    /** @return whether this handler turns the value of the named property */
    boolean acceptsParameter(String name);

    interface Builder extends JSONUnmarshalEventHandler.Builder {
        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        @Override
        JSONParameterUnmarshalEventHandler build();
    }
}
