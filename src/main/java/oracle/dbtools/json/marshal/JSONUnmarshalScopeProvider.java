package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * The stack of the tokens that opened the scopes (objects, property names) a JSON reader is in.
 */
public interface JSONUnmarshalScopeProvider {
    /** @return the innermost token, or null */
    JSONToken getScopeToken();

    /** @return the type of the innermost token, or null */
    JSONToken.Type getScopeTokenType();

    void pushToken(JSONToken token);

    JSONToken popToken();

    boolean hasToken();
}
