/*
 * Wraps an error message as a response whose body is a JSON object with one "error" field.
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.Util;

public class ErrorResponse extends Response {
	
	public ErrorResponse(long seq, long request_seq,String command, String error) {
		super(seq, request_seq, false, command, Util.sugarcoatText(error), "{ \"error\":\""+Util.sugarcoatText(error)+"\"}"  );
	}
	/**
	 * Returns only the body built in the constructor.
	 */
	public  String toString() {
		return body;
	}
}
