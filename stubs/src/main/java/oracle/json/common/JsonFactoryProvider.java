/*
 * Stand-in for oracle.json.common.JsonFactoryProvider: the source of the JSON parser/generator factories
 * (jakarta.json, served by parsson) that codecs use.
 */
package oracle.json.common;

import jakarta.json.spi.JsonProvider;

public class JsonFactoryProvider {

    private final JsonProvider provider = JsonProvider.provider();

    public JsonProvider getProvider() {
        return provider;
    }
}
