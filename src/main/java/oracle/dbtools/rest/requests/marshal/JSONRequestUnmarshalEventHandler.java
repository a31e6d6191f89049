package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of the handlers that read a request body: keeps the stack of open scopes (its own, or one shared with
 * the handler that hands it tokens) and the result, and lets {@link #process} decide on each token.
 */
public abstract class JSONRequestUnmarshalEventHandler implements JSONUnmarshalEventHandler, JSONUnmarshalScopeProvider {
    /**
     * Exactly one of scope and tokens is set: a shared scope, or this handler's own stack.
     */
    private final JSONUnmarshalScopeProvider scope;
    private final Deque<JSONToken> tokens;
    private final boolean allowFragment;
    /**
     * Stays null until a value is produced, and is also null for a JSON null.
     */
    private Object result;

    /**
     * @param allowFragment whether a value outside any object (a scalar or an array body) may be read
     */
    protected JSONRequestUnmarshalEventHandler(boolean allowFragment) {
        this.scope = null;
        this.tokens = new ArrayDeque<>();
        this.allowFragment = allowFragment;
    }

    protected JSONRequestUnmarshalEventHandler(JSONUnmarshalScopeProvider scope) {
        this.scope = scope;
        this.tokens = null;
        // A handler sharing a scope always allows fragments.
        this.allowFragment = true;
    }

    @Override
    public Acceptance accept(JSONToken token) {
        // With no open scope and no fragments allowed, the first token must open an object, so a
        // bare array or scalar body is rejected.
        if (!allowFragment && !hasToken() && token.type() != JSONToken.Type.START_OBJECT) {
            return Acceptance.REJECTED;
        }
        return process(Acceptance.ACCEPTED, token);
    }

    /**
     * @param acceptance the acceptance the token has unless the handler decides otherwise
     */
    protected abstract Acceptance process(Acceptance acceptance, JSONToken token);

    @Override
    public JSONToken getScopeToken() {
        // Null when no scope is open, since ArrayDeque.peek gives null on an empty stack.
        return scope != null ? scope.getScopeToken() : tokens.peek();
    }

    @Override
    public JSONToken.Type getScopeTokenType() {
        JSONToken token = getScopeToken();
        return token == null ? null : token.type();
    }

    @Override
    public void pushToken(JSONToken token) {
        if (scope != null) {
            scope.pushToken(token);
        } else {
            tokens.push(token);
        }
    }

    @Override
    public JSONToken popToken() {
        // On the handler's own stack, popping when empty throws NoSuchElementException.
        return scope != null ? scope.popToken() : tokens.pop();
    }

    @Override
    public boolean hasToken() {
        return scope != null ? scope.hasToken() : !tokens.isEmpty();
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    @Override
    public Object getResult() {
        return result;
    }
}
