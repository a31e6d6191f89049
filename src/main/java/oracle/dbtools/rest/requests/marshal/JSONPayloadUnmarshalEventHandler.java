/*
 * Declares a JSON unmarshal event handler that also reports an implied payload property name. Its
 * builder sets the maps factory, the scope source or fragment mode, that name, and the handler
 * builders for each parameter.
 */
package oracle.dbtools.rest.requests.marshal;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;

public interface JSONPayloadUnmarshalEventHandler extends JSONUnmarshalEventHandler {

  String impliedPayloadPropertyName();

  public static interface Builder extends JSONUnmarshalEventHandler.Builder {
    JSONPayloadUnmarshalEventHandler build();

    Builder maps(Maps maps);

    /**
     * In the implementation shown, scopeProvider and allowFragment clear each other, so whichever
     * is called last decides how the handler is scoped.
     */
    Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

    Builder allowFragment(boolean allowFragment);

    Builder impliedPayloadPropertyName(String impliedPayloadPropertyName);

    Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders);
  }

}
