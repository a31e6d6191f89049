/*
 * Refreshes an outline tree node by replacing its current listing, the "content" or
 * "users_content" child, with freshly built text, updating the parser first and then the client
 * document. User and other-datatypes nodes are reset to their indented skeletons. Other nodes are
 * re-queried from the dictionary for their schema and type, and the item names are joined into a
 * comma-separated indented list.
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
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class RefreshTreeNode extends CodeLens {

	public RefreshTreeNode(ParseNode node, BackgroundParser parser) {
		super(node, "Refresh tree node", parser);
	}

	@Override
	public Object executeCommand() {
	    ParseNode current = null;
	    for (ParseNode child: node.children()) {
	    	// When both kinds of child occur, the last match is the span replaced; with none,
	    	// current stays null.
	    	if (child.contains("content") || child.contains("users_content")) {
	    		current = child;
	    	}
	    }
        LanguageServer server = parser.languageServer;
        boolean done = parser.waitForParsingFinish();
        if (!done) {
            return new ResponseError(-32603, "Parsing failed to complete", server.getLastUrl());
        }
        Range range = parser.nodeRange(current);
        String uri = server.getLastUrl().substring(1, server.getLastUrl().length()-1);
        // Same skeleton reset as on expansion, but no directories are created here.
        if (node.contains("user")) {
	         String indenetedDict = OracleDictionary.indent(OracleDictionary.dictionaryScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
	 	        parser.replaceText(current, indenetedDict);
	 	        server.getLSP().documentInsert(range, uri, indenetedDict);
	 	        return "OK";
        } else if (node.contains("other_datatypes_node")) {
	           String indenetedDict = OracleDictionary.indent(OracleDictionary.nonessentialScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
	 	        parser.replaceText(current, indenetedDict);
	 	        server.getLSP().documentInsert(range, uri, indenetedDict);
	 	        return "OK";
            } else {
	        ParseNode grandParent = node.parent().parent();
	        String schema = "USER";
	        if (grandParent != null && !grandParent.contains("other_datatypes_node")) {
	            schema = "'" + parser.src.get(grandParent.from).content.toUpperCase().replace("'", "''") + "'";
	        }
	        // objType keeps its underscores here, e.g. OTHER_USERS_NODE gives OTHER_USERS, and is
	        // passed to the query and compared in that form.
	        String symbol = parser.earley.allSymbols[node.content()[0]].toUpperCase();
	        int chop = symbol.indexOf("_NODE");
	        String objType = symbol.substring(0, chop);
	        Object conn = parser.getRegistry().getConnection();
	        if (conn != null && conn instanceof Connection) {
	            try {
	               List<Item> items = OracleDictionary.queryItems(node, parser.src, schema, objType, conn);
	               StringBuilder aggr = new StringBuilder();
	               int level = grandParent != null ? 3: 1;
	               int cnt = -1;
	               for (Item item: items) {
	            	 cnt++;
	            	 String name = item.name;
	            	 // Each user name gets an ellipsis, the MORE item included.
	            	 if (objType.equals("OTHER_USERS")) {
	            		 name += "...";
	            	 }
	            	 if (cnt < (items.size() - 1)) {
	            		 name += ",\n";
	            	 }
	                 aggr.append(OracleDictionary.indent(name,level));
	               }
	               // The joined text replaces the content as is, with no leading newline or
	               // padding; an empty result inserts an empty string.
	               String ins = aggr.toString();
	               parser.replaceText(current, ins);
	               server.getLSP().documentInsert(range, uri, ins);
	               return "OK";
	            } catch (SQLException e) {
	                // Logged and returned as an internal error with a softened message, as in the
	                // expand command.
	                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
	                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
	            }
	        } else {
	         return new ResponseError(-32603, "Not connected", server.getLastUrl());
	          }
	  }
	}

}
