/*
 * Turns one completion into JSON with its label and the numeric kind of its type; the label goes
 * through Util.sugarcoatText before being put inside quotes.
 */
package oracle.dbtools.app;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class CompletionItem implements Jsonable {
    /** kinds, with the LSP CompletionItemKind numbers */
    public enum Type {
        SNIPPET(15), TABLE(7);

        final int kind;

        Type(int kind) {
            this.kind = kind;
        }
    }

    String label;
    Type type;

    public CompletionItem(String label, Type type) {
        this.label = label;
        this.type = type;
    }

    @Override
    public String toJson() {
        return "{\"label\":\"" + Util.sugarcoatText(label) + "\",\"kind\":" + type.kind + "}";
    }
}
