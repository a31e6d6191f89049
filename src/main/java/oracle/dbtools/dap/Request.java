/*
 * Request message holding a command name and parsed JSON arguments, typed as a quoted "request".
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.NamedValue;

public class Request extends ProtocolMessage { 
  String command;
  NamedValue arguments;
  
  public Request() {
    type = "\"request\"";
  }
}
