/*
 * Base for a dictionary registry bound to one BackgroundParser: it records parsed symbols by start
 * token index and resolves a symbol to a location. A symbol with a declaration token maps to a
 * range in the current source. Otherwise locate asks getObject for an item, fetches its definition
 * from an OracleDictionary, writes it to a generated .sql file and points there. Subclasses supply
 * connection strings and the connection lifecycle.
 */
package oracle.dbtools.lsp.dictionary;

import java.net.URI;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public abstract class Registry {
    protected BackgroundParser parser;

    public Registry(BackgroundParser parser){
       this.parser = parser;
    }

    /**
     * Keyed by the symbol's start token index in parser.src; recording another symbol at the same
     * index replaces the earlier entry.
     */
    protected Map<Integer, SymbolContext> symbols = new HashMap();

    /**
     * Binds the parser on first use; the assert, active only with assertions enabled, requires
     * every later call to pass the same parser. The declaration is a token index, or -1 when
     * locate must look the object up through getObject.
     */
    public void recordSymbol(ParseNode symbol, String type, int declaration, BackgroundParser parser){
        if (this.parser == null) this.parser = parser;
        assert this.parser == parser;
        getSymbols().put(symbol.from, new SymbolContext(symbol.from, parser.src.get(symbol.from).content, type, declaration));
    }

    public SymbolContext getSymbol(int from){
        return getSymbols().get(from);
    }

    /**
     * Swaps in a new map instead of clearing, so a map obtained earlier from getSymbols keeps its
     * old entries.
     */
    public void cleanSymbols(){
        symbols = new HashMap();
    }

    public void recordSymbol(ParseNode symbol, ParseNode type, BackgroundParser parser){
        if (this.parser == null) this.parser = parser;
        assert this.parser == parser;
    }

    public void recordSymbol(ParseNode symbol, String[] types, BackgroundParser parser){
        if (this.parser == null) this.parser = parser;
        assert this.parser == parser;
    }

    abstract public String fullConnString();

    abstract public String redactedConnString();

    abstract public String abbreviatedConnString();

    public String redactedConnectCommand() { return "connect \"" + redactedConnString() + "\""; }

    abstract public Object getConnection();

    abstract public void dissociateConnection();

    abstract public void associateConnection(String connStr);

    abstract public void liquidate();

    public Item getObject(String schema, String type, String name) throws SQLException {
        return null;
    }

    /**
     * Returns null here, which locate turns into an object-not-found error.
     */
    public Item getObject(SymbolContext symbol) throws SQLException {
        return null;
    }
    public Item getObject(String schema, String[] types, String oName) throws SQLException {
        return null;
    }

    public Map<Integer, SymbolContext> getSymbols() {
        return symbols;
    }

    public boolean isEqual(String connection1, String connection2) {
        return connection1.equals(connection2);
    }

    public Object locate(SymbolContext symbol){
        if (symbol.declaration == -1) {
            try {
                Registry catalog = this;
                Item object = catalog.getObject(symbol);
                if (object == null) {
                    return new ResponseError(-32601, Util.sugarcoatText("Object " + symbol.name + " not found"), "");
                }
                return locate(object, true);
            } catch (SQLWarning e) {
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
            } catch (SQLException e) {
                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
            }
        }else{
            int offset = this.parser.src.get(symbol.declaration).begin;
            int line = parser.charPos2LineNo1(offset);
            int character = offset - parser.lineNo2CharPos1(line);
            Range range = new Range(new Position(line-1, character), new Position(line-1, character + this.parser.src.get(symbol.declaration).content.length()));
            return new Location(Util.cleanText(this.parser.languageServer.getLastUrl()), range);
        }
    }

    /**
     * Requires this registry to be an OracleDictionary; a failed cast, like any exception here, is
     * logged and returned as a ResponseError. Returns null for a null or empty definition.
     */
    public Object locate(Item object, boolean initParser) {
        try {
            OracleDictionary catalog = (OracleDictionary)this;
            String content = catalog.queryObjectDefinition(object);
            if (content == null || content.length() == 0) return null;
            content = content.trim();
            // After trimming, appends ';' unless the text already ends in ';' or '/'.
            if (!(     content.endsWith(";")
                    || content.endsWith(";\n")
                    || content.endsWith(";\n\r")
                    || content.endsWith(";\r\n")
                    || content.endsWith("/")
                    || content.endsWith("/\n")
                    || content.endsWith("/\n\r")
                    || content.endsWith("/\r\n"))) {
                content = content + ";";
            }
            // For example, EMP owned by HR while the schema is SCOTT, with pluralType giving
            // "Tables", yields dirName + "/Other Users/HR/Tables/EMP.sql"; second-class types nest
            // under "Other Datatypes/".
            String typeFolder = (object.secondClassCitizen() ? "Other Datatypes/" : "") + object.pluralType();
            String otherUsers = "";
            if (object.owner != null && !object.owner.equals(catalog.getSchema())) {
                otherUsers = "/Other Users/" + object.owner;
            }
            // a file: URI: the folder and file names are percent-encoded
            String url = parser.languageServer.dictionaryUri + "/" + new URI(null, null, catalog.dirName() + otherUsers + "/" + typeFolder +
                    "/" + object.name + ".sql", null).getRawPath();
            String uri = "\"" + url + "\"";
            // Writes the definition to the generated file through the LSP and returns a Location
            // at LSP.zeroRange in that file.
            parser.languageServer.getLSP().createFile(url, content.toString());
            return new Location(url, LSP.zeroRange);
        } catch (Exception e) {
            LSP.Log.log(Level.SEVERE, e.getMessage(), e);
            return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), object.toString());
        }
    }
}
