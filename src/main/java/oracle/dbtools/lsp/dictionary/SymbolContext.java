package oracle.dbtools.lsp.dictionary;

/**
 * A symbol seen in a document: its token position and name, and either the token of its declaration in the
 * document, or (declaration -1) the object types and owner to look it up in the dictionary.
 */
public class SymbolContext {
    public int from;
    public String name;
    public int declaration = -1;
    public String[] types;
    public String owner;

    /**
     * A symbol with one type; declaration is its token in the document, or -1 when it has none.
     */
    public SymbolContext(int from, String name, String type, int declaration) {
        this.from = from;
        this.name = name;
        this.types = new String[] { type };
        this.declaration = declaration;
    }

    /**
     * A symbol to look up in the dictionary; declaration stays -1.
     */
    public SymbolContext(int from, String name, String[] types, String owner) {
        this.from = from;
        this.name = name;
        this.types = types;
        this.owner = owner;
    }
}
