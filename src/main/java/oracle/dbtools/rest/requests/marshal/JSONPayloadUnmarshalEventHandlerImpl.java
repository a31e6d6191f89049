/*
 * Turns the token stream of one JSON object into a fields map builder and hands each property's
 * value to a delegate handler. START_OBJECT pushes a scope token and starts fields from maps, and
 * each PROPERTY_NAME is pushed on top of it. The next event picks a delegate: the first parameter
 * handler whose acceptsParameter matches the name, or else the default handler. When the delegate
 * produces a value, rollup pops the name and adds the pair to fields, and END_OBJECT yields the
 * fields builder as the result. Delegates are built with this handler as their scope provider, so
 * they share its scope tokens.
 */
package oracle.dbtools.rest.requests.marshal;

import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

public class JSONPayloadUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler implements JSONPayloadUnmarshalEventHandler {

  private final Maps maps;
  private final JSONUnmarshalEventHandler defaultHandler;
  private final String impliedPayloadPropertyName;
  private ImmutableMap.Builder<String, Object> fields;
  private List<JSONParameterUnmarshalEventHandler> parameterHandlers;
  private JSONUnmarshalEventHandler handler;

  /**
   * This constructor hands fragment mode to the superclass, and the other constructor takes an
   * outer scope provider instead; otherwise the two are the same. fields stays null and no
   * delegate is active until an object starts and a property value arrives.
   */
  protected JSONPayloadUnmarshalEventHandlerImpl(boolean allowFragment, String impliedPayloadPropertyName, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
    super(allowFragment);
    this.maps = maps;
    this.fields = null;
    this.impliedPayloadPropertyName = impliedPayloadPropertyName;
    this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
    ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
    for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder : parameterHandlerBuilders) {
      parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).build());
    }
    this.parameterHandlers = parameterHandlers.build();
    this.handler = null;
  }

  protected JSONPayloadUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, String impliedPayloadPropertyName, Maps maps, ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
    super(scopeProvider);
    this.maps = maps;
    this.fields = null;
    this.impliedPayloadPropertyName = impliedPayloadPropertyName;
    this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
    ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
    for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder : parameterHandlerBuilders) {
      parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).build());
    }
    this.parameterHandlers = parameterHandlers.build();
    this.handler = null;
  }

  /**
   * Sends each event to the active delegate, or to the superclass when none is active. A delegate
   * is chosen only when the top scope token is a property name, which holds for the first event of
   * that property's value, including a nested START_OBJECT, so nested structures never reach
   * process. For {"a":1}, START_OBJECT and PROPERTY_NAME a go to the superclass. The event for 1
   * then picks a delegate, and if that delegate produces 1, rollup stores a=1 and returns
   * ACCEPTED.
   */
  @Override
  public Acceptance accept(JSONToken event) {
    Acceptance acceptance = Acceptance.REJECTED;
    if (this.handler == null && getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
      String name = getScopeToken().propertyName();
      // The first match wins, so the order of parameterHandlerBuilders sets the priority when
      // several handlers accept the same name.
      for (JSONParameterUnmarshalEventHandler parameterHandler : parameterHandlers) {
        if (parameterHandler.acceptsParameter(name)) {
          this.handler = parameterHandler;
          break;
        }
      }
      if (this.handler == null) {
        this.handler = defaultHandler;
      }
    }
    if (this.handler != null) {
      acceptance = this.handler.accept(event);
      // ACCEPTED keeps the delegate for the rest of the value. PRODUCED is stored in fields and
      // turned into ACCEPTED so the enclosing object can continue. Any other outcome drops the
      // delegate and returns the acceptance unchanged.
      switch (acceptance) {
      case ACCEPTED:
        break;
      case PRODUCED:
        acceptance = rollup(acceptance, handler.getResult());
        this.handler = null;
        break;
      default:
        this.handler = null;
        break;
      }
    } else {
      acceptance = super.accept(event);
    }
    return acceptance;
  }

  /**
   * Handles only the object's own structural tokens and rejects every other token type. maps must
   * be set before a START_OBJECT arrives, because it supplies the fields builder. An END_OBJECT
   * with no token on the stack produces nothing and leaves the incoming acceptance as it was.
   */
  protected Acceptance process(Acceptance acceptance, JSONToken event) {
    Object candidate = null;
    switch (event.type()) {
    case START_OBJECT:
      pushToken(event);
      fields = maps.builder();
      break;
    case END_OBJECT:
      if (hasToken()) {
        popToken();
        candidate = fields;
        fields = null;
        acceptance = Acceptance.PRODUCED;
      }
      break;
    case PROPERTY_NAME:
      pushToken(event);
      break;
    default:
      acceptance = Acceptance.REJECTED;
      break;
    }
    acceptance = rollup(acceptance, candidate);
    return acceptance;
  }

  /**
   * A PRODUCED value under a property-name scope is stored under that name and becomes ACCEPTED;
   * otherwise it becomes this handler's result and stays PRODUCED.
   */
  protected Acceptance rollup(Acceptance acceptance, Object candidate) {
    if (acceptance == Acceptance.PRODUCED) {
      if (this.getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
        JSONToken name = popToken();
        this.fields.add(name.propertyName(), candidate);
        acceptance = Acceptance.ACCEPTED;
      } else {
        setResult(candidate);
      }
    }
    return acceptance;
  }

  @Override
  public String impliedPayloadPropertyName() {
    return this.impliedPayloadPropertyName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder implements JSONPayloadUnmarshalEventHandler.Builder {

    private Maps maps;
    private String impliedPayloadPropertyName;
    private boolean allowFragment;
    private JSONUnmarshalScopeProvider scopeProvider;
    private ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;

    Builder() {
      this.allowFragment = false;
      this.scopeProvider = null;
      this.parameterHandlerBuilders = Immutables.lists().empty();
    }

    /**
     * If a scope provider is set, build uses the scope-provider constructor; otherwise it uses
     * allowFragment, which defaults to false.
     */
    public JSONPayloadUnmarshalEventHandler build() {
      if (this.scopeProvider != null) {
        return new JSONPayloadUnmarshalEventHandlerImpl(this.scopeProvider, this.impliedPayloadPropertyName, this.maps, this.parameterHandlerBuilders);
      } else {
        return new JSONPayloadUnmarshalEventHandlerImpl(this.allowFragment, this.impliedPayloadPropertyName, this.maps, this.parameterHandlerBuilders);
      }
    }

    public Builder maps(Maps maps) {
      this.maps = maps;
      return this;
    }

    public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
      this.scopeProvider = scopeProvider;
      this.allowFragment = false;
      return this;
    }

    public Builder allowFragment(boolean allowFragment) {
      this.allowFragment = allowFragment;
      this.scopeProvider = null;
      return this;
    }

    public Builder impliedPayloadPropertyName(String impliedPayloadPropertyName) {
      this.impliedPayloadPropertyName = impliedPayloadPropertyName;
      return this;
    }

    public Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders) {
      this.parameterHandlerBuilders = parameterHandlerBuilders;
      return this;
    }

  }

}
