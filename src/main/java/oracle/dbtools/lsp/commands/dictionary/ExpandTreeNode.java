/*
 * Expands an outline tree node in the open dictionary document by replacing its "more" child with
 * new text, updating the parser's copy and sending the same edit to the client. A user node gets
 * the indented dictionary skeleton. An other-datatypes node gets the nonessential skeleton plus
 * one directory per object type. Any other node lists the items a dictionary query returns for its
 * schema and type.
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
import oracle.dbtools.util.Service;

public class ExpandTreeNode extends CodeLens {

	public ExpandTreeNode(ParseNode node, BackgroundParser parser) {
		super(node, "Expand tree node", parser);
	}

	@Override
	public Object executeCommand() {
	    ParseNode current = null;
	    // If several children contain "more", the last one becomes the insertion point; if none
	    // does, current stays null.
	    for (ParseNode child: node.children()) {
	    	if (child.contains("more")) {
	    		current = child;
	    	}
	    }
        LanguageServer server = parser.languageServer;
        // The range is taken only after parsing settles, so it matches the text the client holds.
        boolean done = parser.waitForParsingFinish();
        if (!done) {
            return new ResponseError(-32603, "Parsing failed to complete", server.getLastUrl());
        }
        Range range = parser.nodeRange(current);
        // Drops the first and last characters of the stored URL before using it as the edit
        // target.
        String uri = server.getLastUrl().substring(1, server.getLastUrl().length()-1);

        if (node.contains("user")) {
	         // Blank lines in the skeleton are collapsed and it is indented two levels. The range
	         // was computed against the old text, so the parser can be updated before the same
	         // text is sent to the client.
	         String indentedDict = OracleDictionary.indent(OracleDictionary.dictionaryScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
	 	        parser.replaceText(current, indentedDict);
	 	        server.getLSP().documentInsert(range, uri, indentedDict);
	 	        return "OK";
        } else if (node.contains("other_datatypes_node")) {
	           String indentedDict = OracleDictionary.indent(OracleDictionary.nonessentialScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
	 	        parser.replaceText(current, indentedDict);
	 	        server.getLSP().documentInsert(range, uri, indentedDict);
	 			LanguageServer languageServer = parser.languageServer;
	 			// Create a folder per datatype in the dictionary directory
	 			String folder = languageServer.dictionaryUri +"/"+ ((OracleDictionary) parser.getRegistry()).dirName();
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/INDEXES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/MATERIALIZED VIEWS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/MATERIALIZED VIEW LOGSS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/OPERATORS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/TYPES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/QUEUES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/QUEUE TABLES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/SEQUENCES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/SYNONYMS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/PUBLIC SYNONYMS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/DATABASE LINKS");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/DIRECTORIES");
 				languageServer.getLSP().createDirectory(folder+"/Other Datatypes/EDITIONS");
 	 	        return "OK";
            } else {
        ParseNode grandParent = node.parent().parent();
        String schema = "USER";
        if (grandParent != null && !grandParent.contains("other_datatypes_node")) {
            schema = "'" + parser.src.get(grandParent.from).content.toUpperCase().replace("'", "''") + "'";
        }
        // E.g. MATERIALIZED_VIEWS_NODE yields MATERIALIZED_VIEWS, then MATERIALIZED VIEWS once
        // underscores become spaces, which is the form compared below.
        String symbol = parser.earley.allSymbols[node.content()[0]].toUpperCase();
        int chop = symbol.indexOf("_NODE");
        String objType = symbol.substring(0, chop);
        objType = objType.replace('_', ' ');
        Object conn = parser.getRegistry().getConnection();
        if (conn != null && conn instanceof Connection) {
            try {
              List<Item> items = OracleDictionary.queryItems(node, parser.src, schema, objType, conn);
              StringBuilder aggr = new StringBuilder();
              // Types nested under a schema (grandparent present) indent three levels, top-level
              // ones one.
              int level = grandParent != null ? 3: 1;
              // cnt ends as the index of the last item, so it stays -1 only for an empty list.
              int cnt = -1;
              for (Item item: items) {
            	 cnt++;
            	 String name = item.name;
            	 // Every listed user, the MORE item included, gets a directory; only real users
            	 // get the trailing ellipsis.
            	 if (objType.equals("OTHER USERS")) {
            		 // Create a folder for each listed user
        			LanguageServer languageServer = parser.languageServer;
        			String folder = languageServer.dictionaryUri +"/"+ ((OracleDictionary) parser.getRegistry()).dirName();
        			languageServer.getLSP().createDirectory(folder+"/Other Users/"+name);
            		 if (item != Item.MORE) {
            		 name += "...";
            		 }
            	 }
            	 // Every item but the last is followed by a comma and newline, e.g. for A, B, C
            	 // only A and B get ",\n".
            	 if (cnt < (items.size() - 1)) {
            		 name += ",\n";
            	 }
                 aggr.append(OracleDictionary.indent(name,level));
              }
              // The list starts on a new line padded with level*4 spaces, e.g. 12 spaces at level
              // 3; an empty result inserts just a newline.
              String ins =  "\n"+Service.padln("", level*4)+aggr.toString() ;
              if (cnt < 0) { // no items
            	 ins = "\n";
              }
              parser.replaceText(current, ins);
              server.getLSP().documentInsert(range, uri, ins);
              return "OK";
            } catch (SQLException e) {
                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                // SQL failures are logged in full and returned as an internal-error response with
                // a softened message.
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
            }
        } else {
         return new ResponseError(-32603, "Not connected", server.getLastUrl());
        }
        }
	   }
}
