/*
 * Starts a background load of the objects listed under an outline tree node. It derives the owning
 * schema and object type from the parse tree, queries the dictionary over the registry's JDBC
 * connection, and asks the registry to locate each returned item. The command returns "OK" at once
 * while a new thread does the work, so query or locate errors reach the user only as window
 * messages.
 */
package oracle.dbtools.lsp.commands.dictionary;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;

public class CacheTreeNode extends CodeLens {

	public CacheTreeNode(ParseNode node, BackgroundParser parser) {
		super(node, "Cache Object Definitions", parser);
	}

	@Override
	public Object executeCommand() {
        LanguageServer server = parser.languageServer;
        // Under a schema node the grandparent holds the schema name, quoted as a SQL literal with
        // inner quotes doubled, e.g. O'Hara becomes 'O''HARA'; otherwise the query uses the bare
        // USER expression.
        ParseNode grandParent = node.parent().parent();
        String schema = "USER";
        if (grandParent != null && !grandParent.contains("other_datatypes_node")) {
            schema = "'" + parser.src.get(grandParent.from).content.toUpperCase().replace("'", "''") + "'";
        }
        String owner = schema;
        // The grammar symbol names the object type, e.g. TABLES_NODE gives TABLES; a symbol
        // lacking _NODE makes substring throw.
        String symbol = parser.earley.allSymbols[node.content()[0]].toUpperCase();
        int chop = symbol.indexOf("_NODE");
        String objType = symbol.substring(0, chop);
        Object conn = parser.getRegistry().getConnection();
        if (conn != null && conn instanceof Connection) {
        	new Thread() {
        		public void run() {
                   try {
                     List<Item> items = OracleDictionary.queryItems(node, parser.src, owner, objType, conn);
                     for (Item item: items) {
                    	 // Item.MORE ends the usable part of the list, so nothing from it onward
                    	 // is located.
                    	 if (item == Item.MORE) {
                    		 return;
                    	 }
                    	 Object e = parser.getRegistry().locate(item, false);
                    	 if (e instanceof ResponseError) {
                    		 LSP.windowShowMessage(((ResponseError)e).message, 1);
                    	 }
                     }
                   } catch (SQLException e) {
                       LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                       parser.languageServer.getLSP();
                       LSP.windowShowMessage(e.getMessage(), 1);
                       return;
                   }
        		}
        	}.start();
           return "OK";
        } else {
         return new ResponseError(-32603, "Not connected", server.getLastUrl());
        }
	}
}
