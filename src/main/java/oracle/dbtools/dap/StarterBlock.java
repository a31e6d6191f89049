/*
 * Builds the text of an anonymous PL/SQL block that declares one variable per argument and calls a
 * named routine with them, as a starting point for running or debugging it. Callers set the
 * offset, package, name and arguments, then toString renders the block.
 */
package oracle.dbtools.dap;

import java.util.LinkedList;
import java.util.List;

public class StarterBlock {


    public int offset;
    public String pkg = null;
    public String name = null;
    public String type = null;
    /**
     * Each entry is "name TYPE" text; the part before the first space becomes the call argument.
     */
    public List<String> arguments = new LinkedList<String>();

    
    
    public StarterBlock(int offset) {
      this.offset = offset;
    }

    public int getOffset() {
      return offset;
    }

    
    public void setPkg(String pkg) {
      this.pkg = pkg;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setType(String type) {
      this.type = type;
    }

    public void addArgument(String arg) {
      arguments.add(arg);
    }
    
    public String getFullName() {
      StringBuilder ret = new StringBuilder();
      if( pkg != null) {
        ret.append( pkg + ".");
      }
      ret.append(name); 
      return ret.toString();
    }

    
    @Override
    public String toString() {
      // Example: pkg PKG, name PROC, arguments "p1 NUMBER" and "p2 varchar2" render as declare p1
      // NUMBER; p2 varchar2(2000); begin PKG.PROC(p1, p2); end; and with no arguments the
      // parentheses are left out.
      StringBuilder ret = new StringBuilder( "/* Auto generated starter block. */\n");
      ret.append( "/* Please amend the call arguments before running or debuging. */\n");
      ret.append( "declare\n");
      for( String arg : arguments) {
        ret.append( "   " + lengtifyType(arg) + ";\n");
      }
      ret.append( "begin\n");
      ret.append( "   ");
      ret.append( getFullName());
      if( 0 < arguments.size()) {
        ret.append( "(");
      }
      int pos = 0;
      for( String arg : arguments) {
        if( 0 < pos++) {
          ret.append( ", ");
        }
        // Every argument must contain a space; otherwise indexOf gives -1 and substring throws.
        int ind = arg.indexOf(' ');
        ret.append( arg.substring(0, ind));
      }
      if( 0 < arguments.size()) {
        ret.append( ")");
      }
      ret.append( ";\n");
      ret.append("end;\n");
      return ret.toString();
    }

    private String lengtifyType(String arg) {
      // The match ignores case and gives a VARCHAR2 declaration a length, e.g. "s VARCHAR2"
      // becomes "s VARCHAR2(2000)".
      if( arg.toUpperCase().endsWith("VARCHAR2")) {
        return arg + "(2000)";
      } else {
        return arg;
      }
    }
  }
