/*
 * Base protocol message with a sequence number, type text and an isProcessable answer that
 * defaults to true.
 */
package oracle.dbtools.dap;

public class ProtocolMessage{

  long seq = -1l;
  String type = null;

  public boolean isProcessable() {
    return true;
  }
}
