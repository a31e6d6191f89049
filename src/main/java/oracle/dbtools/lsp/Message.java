package oracle.dbtools.lsp;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.NamedValue;


public class Message implements Jsonable {

	String jsonrpc = null;
	int id = -1; // presence of id implies response is needed
	String method = null;
	NamedValue params = null;
	/** if result is present then no id */
	NamedValue result = null;
	String error = null;

	/**
	 * A message carrying a result is a response, so it is not processed as a request.
	 */
	public boolean isProcessable() {
		return result == null;
	}

	@Override
	public String toJson() {
		return this.toString();
	}
}
