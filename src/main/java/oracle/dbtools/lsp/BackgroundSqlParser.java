/*
 * Specializes the background parser for SQL and PL/SQL text. The constructor supplies the SQL
 * partial recognizer with top symbol sql_statements and an Oracle dictionary registry, then
 * lateInit runs the first parse and starts the reparse thread. label and kind decide which parse
 * nodes become outline entries and of what symbol kind, and filter walks the tree with them.
 * getCompleter lazily builds a SQL completer over the registry's connection.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;

import oracle.dbtools.app.Completer;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Class dealing with SQL parsing for {@link BackgroundParser} master class. 
 */
class BackgroundSqlParser extends BackgroundParser {


  /** just the "normal" constructor */
  public BackgroundSqlParser(String input, String url, LanguageServer p_languageServer) {
    super(input, SqlEarley.partialRecognizer(), "sql_statements", url, p_languageServer);
    // The registry is set before lateInit because the first parse runs there, and recordSymbol and
    // associatedFullConnStr both dereference the registry.
    initRegistry(new OracleDictionary(this));
    lateInit();
  }

  @Override
  public String label(ParseNode node) {
    // Statements and SQL*Plus commands are labelled by their first token, e.g. SELECT. Other
    // matched kinds span their first two tokens, e.g. PROCEDURE p1. A null result makes filter
    // lift the node's children into its parent.
    String label = src.get(node.from).content;
    if(node.contains("sql_statement") && !node.contains("sqlplus_command"))
      return label;
    else
    if(node.contains("sqlplus_command")){
      return label;
    } else
    if(node.contains("subprg_body")){
      return text.substring(src.get(node.from).begin, src.get(node.from+1).end);
    } else
    if(node.contains("basic_d")){
      return text.substring(src.get(node.from).begin, src.get(node.from+1).end);
    } else
    if(node.contains("prm_spec")){
      return text.substring(src.get(node.from).begin, src.get(node.from+1).end);
    } else {
      return null;
    }
  }  

  @Override
  int kind(ParseNode node) {
    if(node.contains("sql_statement")){
      return DocumentSymbol.SymbolKind.Function.getValue();
    } else {
    if(node.contains("subprg_body"))
      return DocumentSymbol.SymbolKind.Module.getValue();
    else
      if(node.contains("basic_d"))
        return DocumentSymbol.SymbolKind.Property.getValue();
      else
        if(node.contains("prm_spec"))
          return DocumentSymbol.SymbolKind.Variable.getValue();
        else
          return super.kind(node);
    }
  }

  @Override
  public String semanticActionsFile()  {
    return "sqlCodeLens.arbori";
  }
  SqlCompleter completer = null;
  Object completerConn = null; // a new association closes the old connection
  @Override
  public Completer getCompleter() {
    // The check compares by identity, so a registry that now holds a different connection object
    // gets a freshly built completer.
    if(completer==null || completerConn!=getRegistry().getConnection()){
      Registry dict = getRegistry();
      if(dict==null) return null;
      Object conn = ((OracleDictionary)dict).getConnection();
      if(conn==null || !(conn instanceof Connection)) return null;
      completer = new SqlCompleter((Connection)conn);
      completerConn = conn;
    }
    return completer;
  }
  
}
