/*
 * Stand-in for the JSON grammar (oracle.dbtools.parser.json.JsonEarley): recognises JSON text (top symbol
 * "top") with the Interpreter's rules and reports where it is not JSON.
 */
package oracle.dbtools.parser.json;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;

public class JsonEarley extends Earley {
    private static JsonEarley instance;

    public static synchronized Earley jsonParser() throws IOException {
        if (instance == null)
            instance = new JsonEarley();
        return instance;
    }

    private JsonEarley() {
        symbol("top");
    }

    @Override
    protected ParseNode recognize(List<LexerToken> src, Matrix m) {
        Interpreter json = new Interpreter();
        try {
            json.eval(src);
        } catch (IllegalArgumentException e) {
            m.error(json.pos, e.getMessage());
        }
        return node(0, src.size(), "top");
    }
}
