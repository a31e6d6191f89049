package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Turns a sequence of JSON tokens into a value, one token at a time.
 */
public interface JSONUnmarshalEventHandler {
    /** What a token did to the handler. */
    enum Acceptance {
        /** the token was taken, the value is not complete yet */
        ACCEPTED,
        /** the token completed the value: {@link JSONUnmarshalEventHandler#getResult()} holds it */
        PRODUCED,
        /** the token cannot be part of the value */
        REJECTED,
        /** no more tokens are wanted */
        FINISHED
    }

    Acceptance accept(JSONToken token);

    /** @return the value completed by the last token that answered {@link Acceptance#PRODUCED} */
    Object getResult();

    interface Builder {
        /** @param scopeProvider the stack of open tokens shared with the handler that hands tokens on */
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        JSONUnmarshalEventHandler build();
    }
}
