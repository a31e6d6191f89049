/*
 * Response message that renders itself as JSON text, echoing the request's sequence number and
 * command along with a success flag.
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.Jsonable;

public class Response extends ProtocolMessage implements Jsonable{

  
  long request_seq;
  boolean success;
  String command;
  String message;
  String body;
  
  public Response(long seq, long request_seq, boolean success, String command, String message, String body) {
    this.seq = seq;
    this.request_seq = request_seq;
    this.success = success;
    this.command = command;
    this.message = message;
    this.body = body;
    this.type = "\"response\"";
  }


  @Override
  public String toJson() {
    // The body is spliced in without quotes, so it must already be JSON text, e.g. {"x":1}. The
    // message and body keys are left out when null, and the type is written literally rather than
    // read from the type field.
    String ret = "{\"seq\":" + seq + 
            ",\"type\":\"response\"" +
            ",\"request_seq\":" + request_seq +
            ",\"command\":\"" + command + "\""+
            ",\"success\":" + success + (message == null ? "" : ",\"message\":\"" + message + "\"")+
            (body == null ? "" : ",\"body\":"+body) + 
            "}";
    return ret;
  }

}
