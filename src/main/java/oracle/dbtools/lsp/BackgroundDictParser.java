/*
 * Parses Oracle dictionary text in the background with the DictionaryEarley grammar and the start
 * symbol "dictionary", registering an OracleDictionary built around this parser. label gives fixed
 * group names to four node kinds, and the first token's text to object, object_name and user_name
 * nodes. Any other node gets a name derived from its grammar symbol. kind marks object and
 * object_name nodes as Object symbols and all others as Array.
 */
package oracle.dbtools.lsp;

import java.io.IOException;

import oracle.dbtools.app.Completer;
import oracle.dbtools.lsp.dictionary.DictionaryCompleter;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.dictionary.DictionaryEarley;

class BackgroundDictParser extends BackgroundParser {

	
	public BackgroundDictParser(String input, String url, LanguageServer languageServer) throws IOException  {
		super(input, DictionaryEarley.getInstance(), "dictionary", url,languageServer);
		initRegistry(new OracleDictionary(this));
		lateInit();
	}
	
	@Override
	public String label(ParseNode node) {
		// The first token's text is read before any test, though only the object, object_name and
		// user_name branches return it.
		String label = src.get(node.from).content;
		if(node.contains("index_node")) {
			return "Indexes";
		} 
		else if(node.contains("directory_node")) {
			return "Directories";
		} 	
		else if(node.contains("other_users_node")) {
			return "Other Users";
		} 
		else if(node.contains("other_datatypes_node")) {
			return "Other Datatypes";
		} 		
		else  
		if(node.contains("object")) {
			return label;
		} 
		else if(node.contains("object_name")) {
			return label;
		}
		else if(node.contains("user_name")) {
			return label;
		} else {
			// Negative symbol ids are skipped, as are symbols containing a quote or bracket. The
			// first remaining symbol with "_node" after position 0 is turned into a name:
			// "materialized_view_node" becomes "M" + "aterialized view" + "s", giving
			// "Materialized views". If no symbol qualifies, null is returned.
			for(int l: node.content()) {
				if(l<0) {
					continue;
				} 
				String payload = earley.allSymbols[l];
				// skip keywords/terminal rules 
				if(0 > payload.indexOf("\"") && 0 > payload.indexOf("[")) {	
					int cut = payload.indexOf("_node");
					if(0 < cut) {
						return payload.substring(0,1).toUpperCase() + payload.substring(1,cut).replace('_', ' ') + "s"; 
					}
				}
			}
		}
		return null;
	}

	// Override for dictionary
	@Override
	int kind(ParseNode node) {
		if(
			!node.contains("object") &&
			!node.contains("object_name") 
		
		) {
			return DocumentSymbol.SymbolKind.Array.getValue();
		} else {
			return DocumentSymbol.SymbolKind.Object.getValue();
		}
	}

	
    @Override
	public String semanticActionsFile() {
		return "dictCodeLens.arbori";
	}

    
	DictionaryCompleter completer = null;

	@Override
	public Completer getCompleter() {
		// The completer is created on the first request and the same instance is returned
		// afterwards.
		if(completer == null) {
			completer = new DictionaryCompleter(this);
		}
		return completer;
	}



}
