package oracle.dbtools.lsp;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.app.Completer;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Yelrae;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;
import oracle.jdbc.OracleDatabaseException;

/**
 * Based on a source text caches lexing and parsing data incl. derived data.
 * After the initial parse the text is reparsed on a background thread
 * whenever it has been updated.
 */

public abstract class BackgroundParser {

  /** Parser instance reference number, used in .toString() */
  private int objRef;
  /** instance counter for objRef */
  private static int objCnt = 0;
  /**
   * Reference to the parser instance
   */
  public Earley earley; // TODO Rename to parser or something non-conflicting
  /**
   * Grammar symbol 
   */
  String topSymbol;
  /**
   * Instrumented constructor, the full one.
   * <br>
   * Try creating instances via {@link BackgroundParser#factory(String, String, LanguageServer)}
   * 
   * @param input
   * @param earley Parser instance
   * @param topSymbol
   * @param url LSP-style file URL
   * @param languageServer
   */
  public BackgroundParser(String input, Earley earley, String topSymbol, String url, LanguageServer languageServer) {
    text = input;
    this.earley = earley;
    this.topSymbol = topSymbol;
    this.docUrl = url;
    this.languageServer = languageServer;
    objRef = objCnt++;
    
  }

  /** is the parser up-to-date? */
  private boolean up2date = true;
  /** text to parse */
  public String text = null;
  /** lexed text to parse */
  public List<LexerToken> src = null;
  /** full lexed text */
  public List<LexerToken> allSrc = null;
  /** Earley matrix filled by syntax analyzer */
  public Matrix matrix = null;
  /** a root (of possibly few) of the elephant jungle of the resulting parse tree forest */
  public ParseNode root = null;
  /** cached line start offsets */
  private int[] lineMap = null;
  /**
   * char offset preceding the char right after last parsed lexical token
   */
  protected int lastCharPos = 0;
  /** last character offset parsed */
  public int getLastCharPos() {
    return lastCharPos;
  }
  /** Program compiled from a codeLens semantic actions script */
  public Program program = null;
  /** @return cached Program */
  public Program getProgram() {
    return program;
  }
  /** abstract syntax as collected in course of interpreting a codeLens script */
  public CodeLens[] codeLens = null;
  /** prevent LSP server from displaying CodeLens'; we should probably get rid of this one, building 
   * LSP specific Javascripting layer on top */
  boolean enableCodeLens = true;
  /** diagnostics*/
  public List<Diagnostics> diagnostics = new LinkedList<Diagnostics>();
  /** Document Uri of the text being parsed (may be null if not representing some file on disk or document not opened in editor yet */
  public String docUrl;
  /** process-wide Language Server w/ drivers, engines, repositories*/
  public LanguageServer languageServer;
  
  /** Resets diagnostics */
  public void resetDiagnostics() {
    diagnostics = new LinkedList<Diagnostics>();
  }

  /** Adds diagnostics record */
  public void addDiagnostics(Diagnostics add) {
    if(diagnostics==null) resetDiagnostics();
    diagnostics.add(add);
  }
  
  /**
   * Prepare buffer for CodeLens output
   * @param len
   */
  public void initCodeLens(int len) {
    codeLens = new CodeLens[len];
  }
  
  /**
   * Stores a piece of CodeLens output at the given position of the buffer.
   * @param index CodeLens sequence num, 0 based
   * @param value
   */
  public void setCodeLens(int index, CodeLens value) {
    codeLens[index] = value;
  }
  /**
   * Sort the CodeLens as the last step resulting in LSP getCodeLens().
   */
  public void sortCodeLens() {
    Arrays.sort(codeLens);
  }
  
  /** Strips the surrounding double quotes, escapes the rest and quotes it again */
  public String escapedUrl() {
    String url = docUrl.substring(1,docUrl.length()-1);
    return "\""+Util.sugarcoatText(url)+"\"";
  }
  /** @return language server */
  public LanguageServer getLanguageServer() {
    return languageServer;
  }
  /** there is a registry for any text, that's the repository of seen symbols, types, indices etc. */
  private Registry registry = null;
  /** @return text registry, aka symbol table */
  public Registry getRegistry() {
    return registry;
  }
  /** type of the "register" argument is abstract {@link Registry} class */
  public void initRegistry(Registry value) {
    registry = value;
  }
  /** delegates to {@link Registry#fullConnString()} */
  public String associatedFullConnStr() {
    return getRegistry().fullConnString();
  }
  /**
   * @param line is 0-based
   * @return 0-based Java char offset (satisfies String.charAt(charOffset)==expected char at the start of the line)
   */
  public int lineNo2CharPos0(int line) {
    int ret = Service.lineNo2CharPos0(lineMap,line);
    try {
      if(text.charAt(ret)!='\r') {
        return ret;
      } else {
        return ret+1;
      }
    } catch (IndexOutOfBoundsException e) {
      return ret;
    }
  }

  /**
   * @param line is 1-based
   * @return 0-based Java char offset (satisfies String.charAt(charOffset)==expected char at the start of the line)
   */
  public int lineNo2CharPos1(int line) {
    return lineNo2CharPos0(line - 1);
  }

  /**
   * @param pos is 0-based char offset
   * @return 0-based line number
   */
  public int charPos2LineNo0(int pos) {
    return Service.charPos2LineNo0(lineMap,pos);
  }

  /**
   * @param pos is 0-based char offset
   * @return 1-based line number
   */
  public int charPos2LineNo1(int pos) {
    return Service.charPos2LineNo1(lineMap,pos);
  }
  /** folding ranges */
  Set<FoldingRange> foldingRanges = new HashSet<>();

  /** 
   * Adds a parse node to a collection identifying folding ranges. Only the start and end line are stored.
   * @param p
   */
  public void addFoldingRange(ParseNode p) {
    if (!up2date)
      return;
    int lineBegin = charPos2LineNo1(src.get(p.from).begin);
    int lineEnd = charPos2LineNo1(src.get(p.to - 1).end);
    if (lineBegin < lineEnd)
    	foldingRanges.add(new FoldingRange(lineBegin - 1, lineEnd - 1));
  }
  /** empty the collection of folding ranges; performed by {@link parse()}*/
  public void clearFoldingRanges() {
    foldingRanges = new HashSet<>();
  }

  public void replaceText(ParseNode range, String addendum) {
    updateText(text.substring(0,src.get(range.from).begin)+addendum+text.substring(src.get(range.to-1).end));
  }

  public void updateText(String newText) {
    synchronized (this) {
      text = newText;
      up2date = false;
    }
  }
  /** stop backround parsing service? */
  boolean quit = false; // TODO What's the semantics of this one?
  /** instance counter for knowledge only */
  static int cnt = 0;
  /** instance number for knowledge only */
  int instance;


  protected void lateInit() {
    up2date = false;
    // initial parse
    try {
      parse();
    } catch (Throwable e) {
      e.printStackTrace(); // TODO log error rather
    }
    // set up a background parser loop service 
    try {
      instance = cnt++;
      Thread parsingThread = new Thread("Background Parser#" + instance) {
        @Override
        public void run() {
          quit = false;
          while (!quit) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
            } // TODO fix the nasty pattern
            if (up2date)
              continue;
            try {
              parse();
            } catch (Throwable e) {
              e.printStackTrace(); // TODO log rather
            } 
          }
        }
      };
      parsingThread.start();
    } catch (IllegalThreadStateException e) {
    }
  }
  /** For knowledge only. */
  public boolean isLexing(){
    return !up2date;
  }
  public boolean isParsing(){
    return !up2date;
  }
  /** Waits up to 2 seconds for lexing to finish */
  public boolean waitForLexingFinish(){
    for(int i=0; i<20; i++){
      if(!isLexing())
        return true;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    return false;
  }
  /** Waits up to 2 seconds for parsing to finish */
  public boolean waitForParsingFinish(){
    for(int i=0; i<20; i++){
      if(!isParsing())
        return true;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    return false;
  }
  /** Waits up to 2 seconds for the CodeLens script to produce its output */
  public boolean waitForArboriFinish(){
    for(int i=0; i<20; i++){
      if(codeLens!=null)
        return true;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    return false;
  }
  /** Lexes and parses the text and invokes CodeLens script interpreting. The Arbori script
   * is compiled on the first call.
   */
  public void parse() { // TODO Rename lex & parse in code lens
    // early interrupted text
    if (text == null) {
      lineMap = null;
      src = null;
      allSrc = null;
      matrix = null;
      root = null;
      codeLens = null;
      up2date = true;
      return;
    }

    // detailed diag
    long t1 = System.currentTimeMillis();

    // build line map and lexically analyze the piped text 
    String parsedText = text;
    lineMap = Service.lineMap(parsedText);
    lex();

    // parse
    matrix = new Matrix(earley);
    earley.parse(src, matrix); // "partial"
    root = Yelrae.duplexParse(earley, src, matrix);
    synchronized (this) {
      up2date = parsedText == text;
    }

    // set code folding
    clearFoldingRanges();
    Parsed target = new Parsed(text, src, root);

    // compile the semantic actions script
    if (program == null) {
      program = new Program(earley, this) {
      };
      try {
        String prg = null;
        String filename = semanticActionsFile();
        Properties pr = System.getProperties();
        // look for filename in the directory given by dbtools.lsp.codeLensDir
        String m = (String) pr.get("dbtools.lsp.codeLensDir");
        if (m != null) {
          if (!m.endsWith("/") && !m.endsWith("\\"))
            m += "/";
          filename = m + filename;
        } else
          // or use the file name override from dbtools.lsp.<semantic actions file>
          if ((m = (String) pr.get("dbtools.lsp." + semanticActionsFile())) != null) {
            filename = m;
          }
        try {
          if (m == null)
            // no override, so read the resource
            prg = Service.readFile(LSP.class, filename);
          else
            // otherwise read the file
            prg = Service.readFile(filename);
        } catch (IOException e) {
          throw new AssertionError(filename + " not found");
        }
        program.compile(prg, null, true);
      } catch (AssertionError e) {
        LSP.Log.log(Level.SEVERE, e.getMessage(), e);
      } catch (Exception e) {
        e.printStackTrace(); // TODO Log rather
        LSP.Log.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    // evaluate the semantic actions script
    try {
      program.eval(target, this);
    } catch (ScriptException e) {
      e.printStackTrace(); // TODO Log rather: WARNING, GLOBAL_EXCEPTION
    }
    // trivially
    if (codeLens == null)
      codeLens = new CodeLens[0];
    // diag
    long elapsed = System.currentTimeMillis() - t1;
    if (400 < elapsed)
      System.out.println("***** Background parser parser timing = " + elapsed);
  }
  /** Lexes the full (that is, its content given in which ever dialect) input */
  public void lex() {
    allSrc = LexerToken.parse(text, true);
    src = LexerToken.parse(text);
  }

  /**
   * Given a parse tree node returns bounds of its representation in text
   * @param node
   * @return LSP-style {@link Range}
   */
  public Range nodeRange(ParseNode node) {
    if(node==null){
      int i = 1;
    }
    if(node.from==0 && node.to==0){
      Position start = new Position(0,0);
      return new Range(start,start);
    }
    // start
    int pos = -1;
    try {
      pos = src.get(node.from).begin;
    } catch (IndexOutOfBoundsException e) {
      pos = -1;
    }
    int line = Service.charPos2LineNo1(lineMap,pos);
    int lineStart = Service.lineNo2CharPos1(lineMap,line);
    Position start = new Position(line-1, pos - lineStart);
    // end
    Position end = null;
    if(node.to==0){
      end = start;
    } else {
      pos = src.get(node.to -1).end;
      line = Service.charPos2LineNo1(lineMap,pos);
      lineStart = Service.lineNo2CharPos1(lineMap,line);
      end = new Position(line-1, pos - lineStart);
    }    
    return new Range(start, end);
  }

  /** @return token at specified position in text */
  public String tokenAt(int pos) {
    return src.get(pos).content;
  }

/**
 * Preferred factory constructor
 * @param input
 * @param url LSP-style file URL
 * @param languageServer process-wide instance of {@link LanguageServer} to be incorporated by this one
 * @return
 * @throws IOException
 */
public static BackgroundParser factory(String input, String url, LanguageServer languageServer) throws IOException{
  if(url.indexOf("\"")!=0)
      url = "\"" + url + "\"";
  if(url.endsWith(".dict\"")){
    return new BackgroundDictParser(input, url, languageServer);
  } else if(url.endsWith(".arbori\"") || url.endsWith(".prg\"")){
    return new BackgroundArboriParser(input, url, languageServer);
  } else {
    return new BackgroundSqlParser(input, url, languageServer);
  }
}
  /** 
   * Conditions the tree node and maps the node into {@link DocumentSymbol Document symbols}
   * @return List of document symbols
   */
  List<DocumentSymbol> filter(ParseNode node) { // TODO Understand, perfect and describe tree filtering 
    // start
    int pos = src.get(node.from).begin;
    int line = Service.charPos2LineNo1(lineMap,pos);
    int lineStart = Service.lineNo2CharPos1(lineMap,line);
    Position start = new Position(line-1, pos - lineStart);
    // end
    Position end = new Position(line-1, src.get(node.from).end - lineStart);
    // pack the node and children
    Range range = new Range(start, end);
    LinkedList<DocumentSymbol> ret = new LinkedList<DocumentSymbol>();
    String label = label(node);
    if(label!=null){
      DocumentSymbol ds = new DocumentSymbol(label, range, kind(node));
      for(ParseNode child : node.children()){
        ds.addChildren(filter(child));
      }
      ret.add(ds);
    } else {
      for(ParseNode child : node.children()){
        ret.addAll(filter(child));
      }
    }
    
    return ret;
  }
  /** @return LSP symbol kind of the node for the document outline */
  int kind(ParseNode node) { // TODO Elaborate the kind picture
    return DocumentSymbol.SymbolKind.Namespace.getValue();
  }
  
  

  /** Propagates document change into related UI elements; delegates to LSP.documentBump */
  public void documentBump() {
    languageServer.getLSP().documentBump(this);
  }
  
  /**
   * Converts a related exception in to a diagnostic record.
   * @param command the query that was not executed properly
   * @param exception
   */
  public void failedCommand(ParseNode command, Throwable exception) {
    int from = command.from;
    waitForLexingFinish();
    LexerToken current = src.get(from);
    int commandOffset = current.begin;
    int errorOffset = commandOffset;
    // prepare the retrieving of the error offset
    if(exception.getCause() instanceof OracleDatabaseException){
      OracleDatabaseException exc = (OracleDatabaseException)exception.getCause();
      errorOffset += exc.getErrorPosition(); // inner tree char offset
    }
    if(exception instanceof ScriptException){ // the  ScriptException unwrapping is invalid in the cases of an include
      if(!current.content.equalsIgnoreCase("include")){
        ScriptException exc = (ScriptException)exception;
        errorOffset += exc.offset; // inner tree char offset
      }
    }
    // retrieve the (0-based) error line
    int line = charPos2LineNo0(errorOffset);
    int offset = -1;
    // retrieve script engine exception line
    if(exception instanceof javax.script.ScriptException){
      if(!current.content.equalsIgnoreCase("include")){
        javax.script.ScriptException exc = (javax.script.ScriptException)exception;
      line += (exc.getLineNumber()-1); // line within the JUST retrieved inner tree
      try {
          LexerToken t=LexerToken.getTokenAtCharOffset(src, lineNo2CharPos0(line)); // TODO resolve the "src"/"allSrc" dilemma in the code at once 
          offset = t.begin-lineNo2CharPos0(line); // show the whole line by default
        } catch (Exception e) {
          e.printStackTrace(); // TODO log rather
          LSP.Log.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    if(exception instanceof ScriptException){
      if(!current.content.equalsIgnoreCase("include")){
        ScriptException exc = (ScriptException)exception;
        int localLine = ((javax.script.ScriptException)exc.getCause()).getLineNumber();
        line += (localLine-1); // line within the JUST retrieved inner tree
        try {
          LexerToken t=LexerToken.getTokenAtCharOffset(src, lineNo2CharPos0(line)); // TODO resolve the "src"/"allSrc" dilemma
          offset = t.begin-lineNo2CharPos0(line); // show the whole line by default
        } catch (Exception e) {
          e.printStackTrace(); // TODO Log rather
          LSP.Log.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    if(offset<0) {
      // fall back to the error offset within the line
      offset = errorOffset-lineNo2CharPos0(line); // inner tree char offset (that is, error offset relative to the inner "cargo" tree)
    }
    if(offset<0) offset = 0;
    Position start = new Position(line, offset);
    Position end = new Position(line, offset + 3);
    Range range = new Range(start, end);
    diagnostics.add(new Diagnostics(range, exception.getMessage()));
  }
  
  /**
   * evaluates diagnostics as the last syntax check plus here collected collection.
   * @return diagnostics bunch interesting us now
   */
  public PublishDiagnosticsParams publishDiagnostics() {
    SyntaxError err = SyntaxError.checkSyntax(text, new String[] {topSymbol}, src, earley, matrix);

    if (err != null) {
      Position start = new Position(err.line,err.offset);
      Position end = new Position(err.line,err.offset + 3);
      return new PublishDiagnosticsParams(this,new Diagnostics(new Range(start, end), err.getDetailedMessage()));
    }
    if (0 < diagnostics.size()) {
      return new PublishDiagnosticsParams(this, diagnostics.toArray(new Diagnostics[0]));
    }

    return new PublishDiagnosticsParams(this, new Diagnostics[0]);
  }
  /** 
   * @param connectCommand
   * @return true if the connectcommand string (absolute/relative Oracle connection record name, aka "new style" connect string or jdbc:... url is valid. 
   */
  public boolean isAlive(String connectCommand) {
    try {
      Object connection = languageServer.getConnection(OracleDictionary.parseConnectCommand(connectCommand));
      if (connection == null || !(connection instanceof Connection))
        return false;
      return ((Connection) connection).isValid(1);
    } catch (Exception e) {
      return false;
    }
  }
  /** delegates to registry */
  public void recordSymbol(ParseNode symbol, ParseNode type) {
    getRegistry().recordSymbol(symbol, type, this);
  }

  public void recordSymbol(ParseNode symbol, String[] type) {
    getRegistry().recordSymbol(symbol, type, this);
  }

  public void recordSymbol(ParseNode symbol, String type, int declaration) {
    getRegistry().recordSymbol(symbol, type, declaration, this);
  }
  /** template rendering format; defaults to a {@link GridRenderer} instance */
  TableRenderer renderer = new GridRenderer(this); // default
  /** @return template rendering format*/
  public TableRenderer getRenderer() {
    return renderer;
  }
  /** set template rendering format */
  public void setRenderer(TableRenderer newValue) {
    renderer = newValue;
  }
  /**
   * @param node
   * @return a short label to make the node easily identifiable (particularly in the document symbols outline)
   */
  public abstract String label(ParseNode node);
  /** 
   * @return path of the resource containing the semantic actions (CodeLens) script */
  public abstract String semanticActionsFile();

  public abstract Completer getCompleter();

  @Override
  public String toString(){
    return getClass().getName()+"@"+objRef;
  }
  
}
