/*
 * Stand-in for the JSON library's serialisable type (oracle.dbtools.parser.json.Jsonable).
 */
package oracle.dbtools.parser.json;

public interface Jsonable {
    String toJson();
}
