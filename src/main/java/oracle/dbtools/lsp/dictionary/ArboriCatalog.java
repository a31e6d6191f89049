/*
 * Serves a parsed document as the dictionary instead of a database. associateConnection asks the
 * language server for the BackgroundParser of the named document and keeps it as the connection.
 * Every reported connection string is that parser's docUrl, or null when nothing is associated.
 */
package oracle.dbtools.lsp.dictionary;

import java.io.IOException;

import oracle.dbtools.lsp.BackgroundParser;

/**
 * Dictionary backed by a parser instead of a database connection.
 * 
 * Upon associating a connection it obtains the parser of the given document,
 * making the dictionary equal to the parser. 
 */ 
public class ArboriCatalog extends Registry {
  
    private BackgroundParser connection = null;
    
    public ArboriCatalog(BackgroundParser parser) { super(parser); }
  
    @Override
    public Object getConnection() { 
      return connection; 
    }
    
    @Override
    public void dissociateConnection() { 
      connection = null; 
      cleanSymbols(); 
    }

    @Override
    public String fullConnString() { return connection==null? null : connection.docUrl; }
    
    @Override
    public String redactedConnString() { return fullConnString(); }
    
    @Override
    public String abbreviatedConnString() { return fullConnString(); }

    @Override
    public boolean isEqual(String connection1, String connection2) {
      // Both arguments must be non-null; they match when their canonical forms are equal, so
      // backslashes versus slashes and a C:/ versus c:/ drive do not matter.
      return canonicalFileURL(connection1).equals(canonicalFileURL(connection2));
    }
    
    public static String canonicalFileURL(String filename) {
      filename = filename.replace("\\", "/");
      String filePrefix = "\"file:///";
      if (!filename.startsWith(filePrefix)) {
        filename = filePrefix+filename.substring(1);
      }
      filename = filename.replace("C:/", "c:/");
      return filename; 
    }
    
    @Override
    public void associateConnection(String connStr) {
      try {
        // If the lookup throws, the trace is printed and the previous connection stays in place.
        connection = parser.getLanguageServer().getParser(connStr);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void liquidate() {}

}
