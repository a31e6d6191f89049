/*
 * Reads a JSON request body into an immutable field map by streaming tokens from a JSONReader into
 * an unmarshal event handler built fresh for each call. When the handler reports an implied
 * payload property name, the body is wrapped in a synthetic object under that name. An
 * IllegalStateException from this work becomes a bad request.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;

class JSONPayload {
    JSONPayload(JSONStreams json, Maps maps, JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder) {
        this.json = json;
        this.maps = maps;
        this.unmarshalHanderBuilder = unmarshalHanderBuilder;
    }

    /**
     * Uses the default handler builder from JSONPayloadUnmarshalEventHandlerImpl.
     */
    JSONPayload(JSONStreams json, Maps maps) {
        this(json, maps, JSONPayloadUnmarshalEventHandlerImpl.builder());
    }

    public Map<String,Object> read(InputStream body) throws IOException {
        // Starts as an empty builder, so a body that never produces a result yields an empty map.
        ImmutableMap.Builder<String, Object> fields = maps.builder();
        try (JSONReader jsonReader = json.jsonReader(body)) {
            JSONPayloadUnmarshalEventHandler unmarshalHander = unmarshalHanderBuilder.maps(maps).build();
            // Feeds a synthetic object start and property name before the real tokens, so the
            // whole body becomes the value of that one property.
            if(unmarshalHander.impliedPayloadPropertyName() != null) {
                unmarshalHander.accept(JSONTokenImpl.startObject());
                unmarshalHander.accept(JSONTokenImpl.propertyName(unmarshalHander.impliedPayloadPropertyName()));
            }
            LOOP:
            while (jsonReader.hasNext()) {
                JSONUnmarshalEventHandler.Acceptance acceptance = unmarshalHander.accept(jsonReader.next());
                // PRODUCED stores the result and then falls through, so PRODUCED, REJECTED and
                // FINISHED all end the loop; any other acceptance keeps reading.
                switch (acceptance) {
                    case PRODUCED:
                        fields = (ImmutableMap.Builder<String,Object>) unmarshalHander.getResult();
                    case REJECTED: {
                    }
                    case FINISHED: {
                        break LOOP;
                    }
                    default:
                } // end switch
            }
            // Closes the synthetic object and takes the handler's result from it.
            if(unmarshalHander.impliedPayloadPropertyName() != null) {
                unmarshalHander.accept(JSONTokenImpl.endObject());
                fields = (ImmutableMap.Builder<String,Object>) unmarshalHander.getResult();
            }
        }
        catch( IllegalStateException e ) {
            // Reports the exception message under the "json" reason.
            throw new BadRequestException( e, Reason.reason( "json", new TranslatableMessage(e.getMessage())) );
        }
        return fields.build();
    }

    private final JSONStreams json;
    private final Maps maps;
    private final JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder;
}
