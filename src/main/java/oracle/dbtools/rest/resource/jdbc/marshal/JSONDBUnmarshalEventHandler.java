package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Turns the JSON value of a body property into the bind value of a parameter of a known database type.
 */
public interface JSONDBUnmarshalEventHandler extends JSONParameterUnmarshalEventHandler {
    /**
     * The data type map decides which body properties the built handler takes.
     */
    interface Builder extends JSONParameterUnmarshalEventHandler.Builder {
        /** @param dataTypeMap the database type of each parameter, by its name in the request */
        Builder dataTypeMap(ImmutableMap<String, DataType> dataTypeMap);

        /**
         * Narrowed to this builder so the calls chain without a cast.
         */
        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        /**
         * Gives the database-aware handler rather than the plain one.
         */
        @Override
        JSONDBUnmarshalEventHandler build();
    }
}
