/*
 * Builds one node of a document symbol tree and prints it as LSP DocumentSymbol JSON, with its
 * children printed recursively through Util.toJson.
 */
package oracle.dbtools.lsp.features;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class DocumentSymbol implements Jsonable {
    public enum SymbolKind {
        /**
         * The numbers are the LSP SymbolKind codes that the int kind field takes.
         */
        Module(2), Namespace(3), Property(7), Function(12), Variable(13), Array(18), Object(19);

        private final int value;

        SymbolKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    String name;
    Range range;
    int kind;
    List<DocumentSymbol> children = new LinkedList<>();

    public DocumentSymbol(String name, Range range, int kind) {
        this.name = name;
        this.range = range;
        this.kind = kind;
    }

    public void addChildren(List<DocumentSymbol> add) {
        children.addAll(add);
    }

    public String toJson() {
        // One range serves as both range and selectionRange, and the name passes through
        // Util.sugarcoatText before it is quoted.
        return "{ \"name\": \"" + Util.sugarcoatText(name) + "\", \"kind\": " + kind + ", \"range\": " + range.toJson()
                + ", \"selectionRange\": " + range.toJson() + ", \"children\": " + Util.toJson(children) + " }";
    }
}
