/*
 * Links a background parser's symbol registry to an Oracle database through JDBC.
 * associateConnection resolves a connect string through the language server into a worksheet
 * connection and a dictionary connection. The recordSymbol variants fill the symbol map with
 * names, types and schemas. getObject and queryObjectDefinition then resolve objects and their DDL
 * against that dictionary connection. Static helpers build row-capped listing queries, redact
 * connect strings and map them to and from directory names, and initCache lays out the navigation
 * folder that these names address.
 */
package oracle.dbtools.lsp.dictionary;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.util.Service;

public class OracleDictionary extends Registry {
    
  /**
   * Both fields hold the same object when the connection came by name, and two separately opened
   * connections when it came from a JDBC URL; releaseConnections tells the cases apart by that
   * identity.
   */
  private Connection worksheetConn, dictionaryConn; 
  /**
   * Set only after both connections are obtained, so a non-null value marks a working association
   * and feeds getSchema, dirName and the connection-string getters.
   */
  private String connStr;

  public String getSchema() {
    if (connStr!=null) {
      // Both positions come from lastIndexOf. For
      // "jdbc:oracle:thin:@h:1521/svc?user=scott&password=x" the text between them gives "SCOTT";
      // if either attribute is missing or out of order, the code falls through to the connection's
      // own schema.
      int pos = connStr.lastIndexOf(PWDATTR);
      // the schema is the user name between the user and password attributes
      int userPos = connStr.lastIndexOf(SCHEMAATTR);
      if (0 < userPos && userPos < pos) return connStr.substring(userPos+SCHEMAATTR.length(), pos).toUpperCase();
      try { // a connect string that names no user: the schema the connection works in
        if (worksheetConn != null) return worksheetConn.getSchema();
      } catch (SQLException e) {}
    }
    // Also reached when no connect string is associated or the JDBC schema lookup throws.
    return "N/A";
  }
  
  public OracleDictionary(BackgroundParser parser) { super(parser); }
  
  @Override
  public void associateConnection(String connStr) { 
    // Old symbols and connections are cleared first, so a failed or non-JDBC association leaves no
    // state from the previous database.
    cleanSymbols();
    releaseConnections();
    worksheetConn = dictionaryConn = null;  
    this.connStr = null;  
    Object conn = parser.getLanguageServer().getConnection(connStr);
    // Only a java.sql.Connection is used; any other object, or null, leaves the registry
    // unconnected.
    if (conn instanceof Connection) {
      try {
        // a connection known by a name, not a JDBC URL, is shared
        boolean named = !connStr.startsWith("jdbc:");
        worksheetConn  = named ? (Connection) conn : DriverManager.getConnection(connStr);
        dictionaryConn = named ? (Connection) conn : DriverManager.getConnection(connStr);
        // On SQLException this line is skipped, so connStr stays null even if worksheetConn was
        // already opened.
        this.connStr = connStr;
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public Object getConnection() { return worksheetConn; }
  
  // closes the connections opened from a JDBC URL; a shared named connection is left open
  private void releaseConnections() {
    // The identity test skips shared named connections, because both fields then point to one
    // object that is not owned here.
    if (worksheetConn != null && worksheetConn != dictionaryConn) {
      try { worksheetConn.close(); } catch (SQLException e) {}
      if (dictionaryConn != null)
        try { dictionaryConn.close(); } catch (SQLException e) {}
    }
  }
  
  @Override
  public void dissociateConnection() {  
    // The release must run before the fields are nulled, because it needs the references.
    releaseConnections();
    worksheetConn = dictionaryConn = null;  
    connStr = null;  
    cleanSymbols();
  }

  @Override
  public String fullConnString() { return connStr; }
  
  
  //for symbols found in the target
  @Override 
  public void recordSymbol(ParseNode symbol, String type, int declaration, BackgroundParser parser) {
    // The first parser that reports a symbol is adopted when none was given at construction.
    if (this.parser==null) this.parser = parser;
    assert this.parser==parser; //for debugging !
    // Entries are keyed by the symbol's first token index, so a later symbol at the same index
    // replaces the earlier one.
    getSymbols().put(symbol.from, new SymbolContext(symbol.from, Service.handleMixedCase(parser.src.get(symbol.from).content), type, declaration));
  }
  
  //for symbols found in dictionary
  @Override
  public void recordSymbol(ParseNode symbol, ParseNode type, BackgroundParser parser) {
    String schema = getSchema();
    List<LexerToken> src = parser.src;
    // The schema defaults to the session's schema. A type node whose grandparent is not an
    // other_datatypes_node takes its schema from the grandparent's first token.
    if (null != type.parent() && null != type.parent().parent()) {
      ParseNode grandParent = type.parent().parent();
      if (!grandParent.contains("other_datatypes_node")) {
        schema = src.get(grandParent.from).content;
      }
    }
    String nodeName = type.content(0);
    String typeName = nodeName.toUpperCase(); 
    // The type name comes from the grammar node name, for example "package_body_node" gives
    // "PACKAGE BODY". This requires a name of at least five characters.
    typeName = typeName.substring(0, typeName.length()-"_NODE".length());
    typeName = typeName.replace('_', ' ');
    getSymbols().put(symbol.from, new SymbolContext(symbol.from, Service.handleMixedCase(src.get(symbol.from).content), new String[] {typeName}, schema)); // naive: type name derived from the node name
  }

  @Override
  public void recordSymbol(ParseNode symbol, String[] types, BackgroundParser parser) {
    String schema = getSchema();
    List<LexerToken> src = parser.src;
    Set<ParseNode> children = symbol.children();
    // A three-child symbol is treated as qualified, and its first token supplies the schema.
    if (children.size() == 3) {
      schema=src.get(symbol.from).content;
    }
    // Keyed by the last token, which holds the object name in both the plain and the qualified
    // form.
    getSymbols().put(symbol.to-1, new SymbolContext(symbol.to-1, Service.handleMixedCase(src.get(symbol.to-1).content), types, schema));
  }
  
  public String queryObjectDefinition(Item obj) throws SQLException, IOException {
    if (dictionaryConn==null || !(dictionaryConn instanceof Connection)) return null;
    // Stored program units are rebuilt from all_source rows in line order and prefixed with
    // "create or replace". Every other type goes through DBMS_METADATA.GET_DDL, and the owner
    // defaults to the current schema.
    if ("PACKAGE".equals(obj.type) || "PACKAGE BODY".equals(obj.type) || "FUNCTION".equals(obj.type) || "PROCEDURE".equals(obj.type)) {
      String definitionChunk = "select text from all_source where type=? and name=? and owner=? order by line";
      StringBuilder definitionQuery = new StringBuilder(definitionChunk);
      PreparedStatement stmt = null;
      ResultSet rs=null;
      try {
        stmt = dictionaryConn.prepareStatement(definitionQuery.toString());
        stmt.setString(1, obj.type);
        stmt.setString(2, obj.name);
        stmt.setString(3, obj.owner==null? getSchema() : obj.owner);
        rs = stmt.executeQuery();
        StringBuilder content = new StringBuilder();
        while (rs.next()) {
          String line = rs.getString(1);
          content.append(line);
        }
        // No source rows means null rather than a bare "create or replace ".
        return content.length()==0?null:"create or replace " + content.toString(); 
      } finally { 
        if (null!=rs) 
          try {rs.close();} catch (SQLException e) {} 
        if (null!=stmt) 
          try {stmt.close();} catch (SQLException e) {}
      }  
    } else {
      String definitionChunk = "select DBMS_METADATA.GET_DDL(?,?,?) FROM dual\n";
      StringBuilder definitionQuery = new StringBuilder(definitionChunk);
      PreparedStatement stmt = null;
      ResultSet rs=null;
      try {
        stmt = dictionaryConn.prepareStatement(definitionQuery.toString());
        stmt.setString(1, obj.type);
        stmt.setString(2, obj.name);
        stmt.setString(3, obj.owner==null? getSchema() : obj.owner);
        rs = stmt.executeQuery();
        StringBuilder content = new StringBuilder();
        // GET_DDL yields one CLOB row, which is read character by character into the buffer.
        if (rs.next()) {
          Clob clob = rs.getClob(1);
          Reader r = clob.getCharacterStream();
          int i;
          while ((i=r.read())!=-1) content.append((char)i);
        }
        return content.length()==0?null:content.toString(); 
      } finally { 
        if (null!=rs) 
          try {rs.close();} catch (SQLException e) {} 
        if (null!=stmt) 
          try {stmt.close();} catch (SQLException e) {}
      }  
    }
  }
  
  
  @Override
  public Item getObject(String schema, String type, String name) throws SQLException {
    return getObject(schema, new String[] {type}, name);
  }
  
  @Override
  public Item getObject(SymbolContext symbol) throws SQLException {
    // On success the symbol is updated in place with the resolved type and owner, so later lookups
    // through it use the concrete values.
    Item ret = getObject(symbol.owner, symbol.types, symbol.name);
    if (ret!=null) {
      symbol.types = new String[] {ret.type};
      symbol.owner = ret.owner;
    }
    return ret;
  }
  
  // doubles single quotes so the value can be embedded in a SQL string literal
  private static String escapeQuotes(String value) {
    // For example "O'Brien" becomes "O''Brien". Null passes through as null.
    return value==null ? null : value.replace("'", "''");
  }
  
  @Override
  public Item getObject(String schema, String[] types, String oName) throws SQLException {
    // Unlike query, which returns an empty list when unconnected, this lookup signals the missing
    // connection as an exception.
    if (dictionaryConn==null) throw new SQLWarning("Not connected");
    
    String owner = escapeQuotes(Service.handleMixedCase(schema));
    String name = escapeQuotes(Service.handleMixedCase(oName));

    String typePredicate = "";
    // With one non-null type the predicate is an equality test. With several it is an IN list, for
    // example {"TABLE","VIEW"} gives "and object_type in ('TABLE','VIEW')". An empty array or a
    // single null adds no type restriction.
    if (1 == types.length && null != types[0]) {
      typePredicate = "and object_type ='" + escapeQuotes(types[0]) + "'";
    }
    if (1 < types.length) {
      StringBuilder list = new StringBuilder("'"+escapeQuotes(types[0])+"'");
      for (int i = 1; i < types.length; i++) {
         list.append(",'");
         list.append(escapeQuotes(types[i]));
         list.append("'");
      }
      typePredicate = "and object_type in ("+list.toString()+")";
   }
    
    // Matches are searched in the given schema and also in SYS and SYSTEM, so a name can resolve
    // to a system-owned object.
    String query = 
        "select owner,object_type, object_name from all_objects \n"
        +"where object_name = '"+name+"' and owner in ('"+owner+"','SYS', 'SYSTEM')\n"
        +typePredicate;
    LinkedList<Item> ret = query(query);
    // The first element in Item's natural order is returned, and null is returned when nothing
    // matched.
    Collections.sort(ret);
    if (0<ret.size()) 
      return ret.getFirst();
    return null;
  }

  
  public LinkedList<Item> query(String query) throws SQLException {
    // When unconnected this returns an empty list rather than throwing, and results are capped at
    // limit rows.
    if (dictionaryConn==null || !(dictionaryConn instanceof Connection)) return new LinkedList<Item>();
    return query(query, dictionaryConn, true);
  }

  /**
   * The maximum number of rows returned before Item.MORE is appended. limitedCondition also uses
   * it to build its SQL rownum cap of limit+1.
   */
  public static int limit = 300;
  
  /**
   * Columns are aliased to OBJECT_NAME, OBJECT_TYPE and OWNER because query reads rows by those
   * labels. The backquoted tokens are placeholders filled in by queryItems.
   */
  final static String otherUsersQuery = 
      "SELECT USERNAME object_name, null object_type, null owner from ALL_USERS where USERNAME != USER `filter` order by USERNAME";
  final static String allObjectsQuery = 
      "select `columns` from all_objects \n"
          + "where object_type = `objType` and owner=`schema` `filter`\norder by object_name";

  /**
   * Separates the host part from the user name in directory names built by conn2dirName and parsed
   * by dirName2conn.
   */
  final static String AT = " ";
  final static String SCHEMAATTR = "?user=";
  final static String PWDATTR = "&password=";
  final static String REDACTEDPWD = PWDATTR+"***";
  final static String ORACLE_JDBC_PREFIX = "jdbc:oracle:thin:@";
  final static String MYSQL_JDBC_PREFIX = "jdbc:mysql://";

  
  public static LinkedList<Item> query(String query, Connection conn, boolean limited) throws SQLException {
    LinkedList<Item> ret = new LinkedList<Item>();
    PreparedStatement stmt = null;
    ResultSet rs=null;
    try {
      // The DBA_ view is tried first, but the rewrite only matches the exact spellings "from all_"
      // and "from ALL_". If that query throws, the catch below discards the error and the
      // unchanged query runs instead.
      String dbaVersion = query.replace("from all_", "from Dba_");
      dbaVersion = dbaVersion.replace("from ALL_", "from Dba_"); 
      stmt = conn.prepareStatement(dbaVersion);
      rs = stmt.executeQuery();
      int cnt = 0;
      while(rs.next()){
          // The counter is checked before each add. With limit 300, rows 1 to 300 are added and
          // the 301st row triggers MORE and ends the loop.
          if (limited && cnt++==limit) {
            ret.add(Item.MORE);
            break;
          }
          ret.add(new Item(rs.getString("OBJECT_NAME"),
                           rs.getString("OBJECT_TYPE"),
                           rs.getString("OWNER"))
                 );
      }
      return ret;
    } catch (SQLException e) {
      // IF USER DOESN'T HAVE DBA RIGHTS WILL TRY NORMAL LOOKUP
    } finally { 
      if (null!=rs) 
        try {rs.close();rs=null;} catch (SQLException e) {} 
      if (null!=stmt) 
        try {stmt.close();stmt=null;} catch (SQLException e) {}
    }  
    // Exceptions from this fallback run are not caught, so they reach the caller.
    try {      
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();
      int cnt = 0;
      while(rs.next()){
        if (limited && cnt++==limit) {
          ret.add(Item.MORE);
          break;
        }
        ret.add(new Item(rs.getString("OBJECT_NAME"),
                         rs.getString("OBJECT_TYPE"),
                         rs.getString("OWNER"))
               );
      }
    } finally { 
      if (null!=rs) 
        try {rs.close(); rs=null;} catch (SQLException e) {} 
      if (null!=stmt) 
        try {stmt.close(); stmt=null;} catch (SQLException e) {}
    }  
    return ret;
  }
  
  public static List<Item> queryItems(ParseNode node, List<LexerToken> src, String schema, String objType, Object conn) throws SQLException {
    String query;
    // For example "PACKAGE_BODY" becomes "PACKAGE BODY".
    objType = objType.replace('_', ' '); // node symbols (PACKAGE_BODY) name object types (PACKAGE BODY)
    if (objType.equals("OTHER USERS")) {
      query = otherUsersQuery;
    } else {
      query = allObjectsQuery;
      query = query.replace("`objType`", "'"+objType+"'");
      // The schema text is inserted as given, with no quotes added, so the caller must pass a
      // complete SQL expression.
      query = query.replace("`schema`", schema);
      query = query.replace("`columns`", 
            "object_name, object_type, null owner"
         );
    }
    
    // The filter carries either the user's condition or the default cap of limit+1 rows, or both,
    // each clause beginning with " and ".
    String filter = limitedCondition(node, src);
    query = query.replace("`filter`", filter);
    return query(query, (Connection)conn, "".equals(filter));
  }

  private static String limitedCondition(ParseNode node, List<LexerToken> src) {
    // This default cap is kept unless a user condition mentions rownum.
    String filter = " and rownum <= " + (limit+1) + "\n";

    
    for (ParseNode child : node.children()) {
      if (child.contains("filter")) {
        for (ParseNode grandchild : child.children()) {
          if (grandchild.contains("condition")) {
            // The condition text is taken from the source tokens. Each NAME keyword inside it is
            // rewritten to the object_name column, using its character offset relative to the
            // condition's first token.
            String filterContent = grandchild.content(src);
            if (filterContent.toLowerCase().contains("rownum")) filter = "";
            Substitutions subs = new Substitutions(filterContent);
            for (ParseNode descendant : grandchild.descendants()) {
              if (descendant.contains("'NAME'")) {
                int from = src.get(descendant.from).begin - src.get(grandchild.from).begin;
                subs.replace(from, from+"NAME".length(), "oBject_nAme");
              }
            }
            filterContent = subs.transformInput();
            // For example, the condition "NAME like 'EMP%'" gives " and oBject_nAme like 'EMP%'
            // and rownum <= 301".
            filter = " and " + filterContent + filter;
          }
        }
      }
      
      
      
    }
    return filter;
  }

  public static String indent(String input, int level) {
    String pad = Service.padln("", 4*level);
    // Every line break is followed by 4*level characters of padding.
    return input.replace("\n",  "\n"+pad).replace("\r\n", "\r\n"+pad);
  }

  /**
   * The root folder and file name used by dirName and initCache.
   */
  public static String dictFolder = "Dictionary", fileName="dbobjects.dict";
  
  
  public static String conn2dirName(String input) {
    //map the connect string to a file system friendly directory name
    input = redactedConnectString(input);
    input = input.replace(ORACLE_JDBC_PREFIX, ""); 
    input = input.replace(REDACTEDPWD, ""); 
    input = input.replace(MYSQL_JDBC_PREFIX, "~"); 
    input = input.replace(":", "_");
    input = input.replace("/", "_");
    input = input.replace(SCHEMAATTR, AT);
    return input;
  }
  
  public static String dirName2conn(String input) {
    //restore the connect string from the directory name
    int at = input.indexOf(AT); // the user, as the redacted connect string names it
    // The inverse of conn2dirName. "host_1521_svc scott" gives "?user=scott&password=***" as the
    // user part and "host_1521_svc" as the address.
    String user = at < 0 ? "" : SCHEMAATTR + input.substring(at + AT.length()) + REDACTEDPWD;
    if (0 <= at) input = input.substring(0, at);
    
    if (input.charAt(0)=='~') {
      input = MYSQL_JDBC_PREFIX + input.substring(1); 
    } else {
      input = ORACLE_JDBC_PREFIX + input; 
    }
    // The first underscore is taken as the host-port colon and the rest as slashes, giving the
    // quoted string "jdbc:oracle:thin:@host:1521/svc?user=scott&password=***". A name without an
    // underscore yields null.
    int i = input.indexOf('_'); 
    if (i<0) return null;
    input = input.substring(0, i) + ":" + input.substring(i+1);
    input = input.replace("_", "/");
    return "\""+input+user+"\"";
  }

  public static String dirName(String connStr) {
    return dictFolder+"/"+conn2dirName(connStr);
  }
  
  public String dirName() {
    return dirName(connStr);
  }


  /**
   * The headings of the essential object kinds in the navigation file. allDatatypes also reads
   * them, together with nonessentialScheleton, to derive type names.
   */
  public static String dictionaryScheleton = "\n"
      + "Tables: ... \n\n"
      + "Views: ... \n\n"
      + "Packages: ...\n\n"
      + "Package Bodies: ...\n\n"
      + "Procedures: ... \n\n"
      + "Functions: ... \n\n"
      + "Triggers: ... \n\n"
      + "Other Datatypes: ... \n\n"
      + "Other Users: ... \n\n"
      + ""
  ;
  
  public static String nonessentialScheleton = "\n"
      + "Indexes: ... \n\n"
      + "Materialized Views: ...\n\n"
      + "Materialized View Logs: ... \n\n"
      + "Operators: ... \n\n"
      + "Types: ... \n\n"
      + "Queues: ... \n\n"
      + "Queue Tables: ... \n\n"
      + "Sequences: ... \n\n"
      + "Synonyms: ... \n\n"
      + "Public Synonyms: ... \n\n"
      + "Database Links: ... \n\n"
      + "Directories: ... \n\n"
      + "Editions: ... \n\n"
      + ""
  ;

  public static List<String> allDatatypes() {
    List<String> ret = new LinkedList<String>();
    List<LexerToken> src = LexerToken.parse(dictionaryScheleton+nonessentialScheleton);
    String prior = "";
    for (LexerToken current : src) {
      if (":".equals(current.content))
        ret.add(prior.toUpperCase().replaceFirst("IES$", "Y").replaceFirst("XES$", "X").replaceFirst("S$", ""));
      // A non-letter token such as "..." clears the collected words, so only the words directly
      // before a colon form a heading.
      prior = !Character.isLetter(current.content.charAt(0)) ? "" : prior.isEmpty() ? current.content : prior + " " + current.content; // the heading's words
    }
    return ret;
  }
  
  public static String parseConnectCommand(String connect) {
    if (0==connect.indexOf('"')) connect = connect.substring(1, connect.length()-1); //strip quotes
    List<LexerToken> fullCommand = LexerToken.parse(connect);
    // Six tokens are read as connect user/password@identifier, with the user at index 1, the
    // password at 3 and the identifier at 5, giving "identifier?user=scott&password=tiger".
    if (fullCommand.size()==6) {
      // connect user/password@connect_identifier
      String user = fullCommand.get(1).content;
      String pwd = fullCommand.get(3).content;
      String conn = fullCommand.get(5).content.trim();
      if (0==conn.indexOf('"')) conn = conn.substring(1, conn.length()-1); //strip quotes
      return conn + SCHEMAATTR + user + PWDATTR + pwd;
    }
    
    // Four tokens are read as connect user@identifier, and the password attribute is written
    // already redacted.
    if (fullCommand.size()==4) {
      // connect user@connect_identifier
      String user = fullCommand.get(1).content;
      String conn = fullCommand.get(3).content.trim();
      if (0==conn.indexOf('"')) conn = conn.substring(1, conn.length()-1); //strip quotes
      return conn + SCHEMAATTR + user + REDACTEDPWD;
    }

    // Eight tokens take the user at index 1 and the identifier at index 7, again with a redacted
    // password.
    if (fullCommand.size()==8) {
      String user = fullCommand.get(1).content;
      String conn = fullCommand.get(7).content.trim();
      if (0==conn.indexOf('"')) conn = conn.substring(1, conn.length()-1); //strip quotes
      return conn + SCHEMAATTR + user + REDACTEDPWD;
    }
    
    // Two tokens are read as connect followed by a complete connect string, which is returned
    // unquoted.
    if (fullCommand.size()==2) {
      String ret = fullCommand.get(1).content;
      if (0==ret.indexOf('"')) 
        ret = ret.substring(1, ret.length()-1); //strip quotes
      return ret;
    }
    
    throw new AssertionError("Unexpected JDBC connect command lenghth = " + fullCommand.size());
  }
  
  public static String redactedConnectString(String fullConnStr) {
    if (fullConnStr==null) return null;
    if (0==fullConnStr.indexOf('"')) fullConnStr = fullConnStr.substring(1, fullConnStr.length()-1); //strip quotes
    int pos = fullConnStr.lastIndexOf(PWDATTR);
    // Everything after the last "&password=" becomes "***". The attribute must not start the
    // string, because pos has to be positive.
    if (0 < pos) return fullConnStr.substring(0, pos+PWDATTR.length())+"***";
    return fullConnStr;
  }
  
  @Override
  public String redactedConnString() { return redactedConnectString(fullConnString()); }
  
  @Override
  public String abbreviatedConnString() { return conn2dirName(fullConnString()); }

  
  @Override
  public void liquidate() {}

  public void initCache(Connection connection, String conStr) throws IOException, SQLException {
    // The navigation file opens with a connect command that carries only the redacted connect
    // string, followed by the essential headings.
    String content = "/* Oracle database dictionary navigation file. \n   Either associate connection from the available connection pool, \n   or establish new connection with the command below: */\n"
        + "connect \"" + redactedConnectString(conStr) + "\"\n\n" 
        + dictionaryScheleton;
    
    LanguageServer languageServer = parser.languageServer; 
    // Folders are created under the language server's dictionary root, in the directory named by
    // conn2dirName, with one subfolder for each essential kind. The navigation file is created
    // last.
    String folder = languageServer.dictionaryUri+"/"+dirName(conStr);
    languageServer.getLSP().createDirectory(folder+"/TABLES");
    languageServer.getLSP().createDirectory(folder+"/VIEWS");
    languageServer.getLSP().createDirectory(folder+"/PACKAGES");
    languageServer.getLSP().createDirectory(folder+"/PACKAGE BODIES");
    languageServer.getLSP().createDirectory(folder+"/PROCEDURES");
    languageServer.getLSP().createDirectory(folder+"/FUNCTIONS");
    languageServer.getLSP().createDirectory(folder+"/TRIGGERS");
    String uri = folder+"/"+fileName;
    String url = "\""+uri+"\"";
    languageServer.getLSP().createFile(uri, content, false);
  }


}
