/*
 * Stand-in for oracle.json.common.JsonFactoryProvider: the source of the JSON parser/generator factories
 * (jakarta.json, served by parsson) that codecs use.
 */
package oracle.json.common;

public class JsonFactoryProvider {
}
