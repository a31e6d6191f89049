/*
 * Stand-in for the JSON-RPC error (oracle.dbtools.parser.json.ResponseError): code and message (callers
 * escape the message); the data is kept for the server side only, as it may hold connections or credentials.
 */
package oracle.dbtools.parser.json;

public class ResponseError implements Jsonable {
    public int code;
    public String message;
    public Object data;

    public ResponseError(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    @Override
    public String toJson() {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }
}
