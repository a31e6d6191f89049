/*
 * Holds a line and a character and prints them as a JSON object with those two keys, the shape of
 * an LSP position.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

public class Position implements Jsonable {
    public int line;
    public int character;

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }

    public String toJson() {
        return "{ \"line\": " + line + ", \"character\": " + character + " }";
    }
}
