/*
 * Adapts a script line to the JDI Location interface so that script positions can pass through
 * debugger code written against JDI. It stores only a line number and its ScriptReferenceType: the
 * source name and path come from that type, method() builds a ScriptMethod on each call, and every
 * stratum argument is ignored.
 */
package oracle.dbtools.dap.script;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

public class ScriptLocation implements Location{


  int line;
  ScriptReferenceType type;

  
  public ScriptLocation( int line, ScriptReferenceType type) {
    this.line = line;
    this.type = type;
  }
  
  @Override
  public VirtualMachine virtualMachine() {
    return null;
  }

  @Override
  public int compareTo(Location o) {
    return 0;
  }

  @Override
  public ReferenceType declaringType() {
    return type;
  }

  @Override
  public Method method() {
    try {
      // A new ScriptMethod is built per call; if its construction throws
      // AbsentInformationException, the trace is printed and null is returned.
      return new ScriptMethod( type );
    } catch (AbsentInformationException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public long codeIndex() {
    return -1;
  }

  @Override
  public String sourceName() throws AbsentInformationException {
    // Keeps the path from the first slash onward when that slash is not at index 0, e.g.
    // "dir/a.sql" gives "/a.sql"; otherwise the whole path is returned.
    String ret = type.sourcePath();
    int pos = ret.indexOf('/');
    if( 0 < pos) {
      ret = ret.substring(pos);
    }
    return ret;
  }

  @Override
  public String sourceName(String stratum) throws AbsentInformationException {
    return sourceName();
  }

  @Override
  public String sourcePath() throws AbsentInformationException {
    return type.sourcePath();
  }

  @Override
  public String sourcePath(String stratum) throws AbsentInformationException {
    return sourcePath();
  }

  @Override
  public int lineNumber() {
    return line;
  }

  @Override
  public int lineNumber(String stratum) {
    return line;
  }
}
