/*
 * Runs the SQL statement under a code lens on the registry's connection and writes the rendered
 * result set to an output document named after the source document. executeCommand works as a
 * toggle: while stmt holds a statement, a call cancels it; otherwise it cuts the SQL text out of a
 * snapshot of the token list, creates a statement and either starts a background thread
 * (standalone) or calls query directly (script modes). query picks a renderer from a leading
 * comment, renders, writes the output, restores the renderer and closes the statement in its
 * finally, so a non-null stmt marks a query in flight.
 */
package oracle.dbtools.lsp.commands.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.TableRenderer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class Query extends CodeLens {
    final static String normalTitle = "Query:";
    /**
     * Lens title while a standalone query runs, telling the user that the next click cancels it.
     */
    final static String cancelTitle = "Cancel running query:";
    /**
     * Snapshot of the parser's tokens taken at execution time; query reads it again to cut the
     * javascript callback text by the node's token indexes.
     */
    List<LexerToken> full;
    String sql;
    
    public Query(ParseNode node, BackgroundParser parser) {
        super(node, normalTitle, parser);
    }
    
    /**
     * Set when a statement is created and cleared when it is closed; a non-null value makes the
     * next executeCommand cancel instead of run.
     */
    Statement stmt = null;
    enum Mode {
        Standalone,  // run from the code lens; the query runs on a background thread
        Script0,     // output goes to a new output file
        Script1      // output is appended to the output document
    }
    /**
     * Checked with instanceof Connection before a statement is made; query casts it again to hand
     * it to the renderer.
     */
    private Object conn = null;
    @Override
    public Object executeCommand() {
        return executeCommand(Mode.Standalone);
    }
    public Object executeCommand(Mode mode) {
        // A second click on the lens while a query runs lands here and cancels it.
        if (stmt != null) {
            try {
                stmt.cancel();
                command.title = normalTitle; 
                // Bumping the document makes the client fetch the lens again with the restored
                // title.
                parser.documentBump();
                return "OK";
            } catch (SQLException e) {
                if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException))
                    LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), stmt);
            } finally {
                // Closing and clearing stmt happens whether or not the cancel succeeded, so the
                // next call starts a fresh query.
                if (stmt != null) {
                    try { 
                        stmt.close();
                        stmt = null;
                    } catch (SQLException e) { }
                }
            }
        } else {
            // Lexing must be done before parser.src and parser.text are read together.
            parser.waitForLexingFinish();
            
            // cache the tokanised source and substring the sql ...
            full = new ArrayList<LexerToken>();
            full.addAll(parser.src);
            // node.to is exclusive, so the text runs from the start of token node.from to the end
            // of token node.to-1.
            String s = parser.text.substring(full.get(node.from).begin, full.get(node.to-1).end);
            
            // remove trailing semicolon and everything from the right arrow on
            s = s.trim();
            if (s.endsWith(";"))
                s = s.substring(0, s.length()-1);
            int jsPos = s.indexOf("->");
            // For "select * from t -> javascript ..." everything from the arrow is cut off; an
            // arrow at position 0 is left alone.
            if (0 < jsPos)
                s = s.substring(0, jsPos);
            sql = s;
            conn = parser.getRegistry().getConnection();
            if (conn != null && conn instanceof Connection) {
                try { 
                    stmt = ((Connection) conn).createStatement();
                    // Standalone runs go to a thread as Script0, so the output is a new file and
                    // query's finally puts the normal title back.
                    if (mode == Mode.Standalone) {
                        command.title = cancelTitle; 
                        parser.documentBump();
                        parser.resetDiagnostics();
                        new Thread() {
                            @Override
                            public void run() {
                                query(Mode.Script0, sql);
                            }
                        }.start();
                    } else { // one of the script modes
                        // Script modes run on the caller's thread, so the queries of a script
                        // finish one after another in order.
                        query(mode, sql);
                    }
                    return "OK";
                } catch (Exception e) {
                    // Only non-SQL exceptions are logged; SQL errors are just returned to the
                    // client as a ResponseError.
                    if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException))
                        LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                    return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
                }
            } else {
                return new ResponseError(-32603, "Not connected", parser.languageServer.getLastUrl());
            }
        }
    }
    
    private void query(Mode mode, String sql) {
        LanguageServer server = parser.languageServer;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            // switch rendering based on the first comment after the first token
            // store the original values before: silent and renderer
            boolean oldSilent = parser.getRenderer().isSilent;
            TableRenderer oldRenderer = parser.getRenderer();
            // look for silent, vocal or a renderer name
            List<LexerToken> src = LexerToken.parse(sql, true);
            if (1 < src.size()) {
                // get the first non-whitespace token after the first one
                int i = 1;
                LexerToken one = src.get(i++);
                while (one.type == Token.WS) // skip WS
                    one = src.get(i++);
                if (one.type == Token.COMMENT || one.type == Token.LINE_COMMENT) {
                    try {
                        String renderMode =  one.content.substring(2).toLowerCase();
                        if (one.type == Token.COMMENT) // cut trailing star-slash
                            renderMode = renderMode.substring(0, renderMode.length() - 2);
                        renderMode = renderMode.trim();
                        if ("silent".equalsIgnoreCase(renderMode)) {
                            parser.getRenderer().isSilent = true;
                        } else if ("vocal".equalsIgnoreCase(renderMode)) {
                            parser.getRenderer().isSilent = false;
                        } else { // render mode
                            parser.setRenderer(TableRenderer.factory(renderMode, parser));
                        }
                    } catch (Throwable e) { // wrong render mode
                    }
                } 
                    
                // remember jsCallback
                for (ParseNode desc : this.node.descendants()) {
                    if (desc.contains("javascript")) {
                        String jsCallback = parser.text.substring(full.get(desc.from).begin, full.get(desc.to-1).end);
                        parser.getRenderer().jsCallback = jsCallback.replace("\\\\n", "\\n" );
                        parser.getRenderer().jsNode = desc;
                        break;
                    }
                }
            }
            
            // file extension from the first letters of the renderer class name
            String fileExt = parser.getRenderer().getClass().getSimpleName().substring(0, 4);
            if (fileExt.endsWith("R"))
                fileExt = fileExt.substring(0, 3);
            if (fileExt.equalsIgnoreCase("INSE"))
                fileExt = "sql";
            String content = parser.getRenderer().render(rs, (Connection) conn);
            // create the output file or append to the output document
            fileExt = ".output." + fileExt.toLowerCase();
            String lastUrl = parser.docUrl;
            String uri = lastUrl.substring(1, lastUrl.length()-1) + fileExt;
            String url = "\"" + uri + "\"";
            // Script0 creates the output file anew; Script1 appends to the same document after a
            // newline.
            if (mode == Mode.Script0) {
                server.getLSP().createFile(uri, content);
            } else {
                // A line number far beyond any real line places the insertion at the end of the
                // output document.
                Position pos = new Position(999999,0);
                server.getLSP().documentInsert(new Range(pos,pos), uri, "\n" + content);
            }
            
            // restore the original setting
            parser.getRenderer().isSilent = oldSilent;
            parser.setRenderer(oldRenderer);
            parser.getRenderer().jsCallback = null;
            
            server.logStatement(sql);
            LSP.windowShowMessage("Query finished", 3);
        } catch (Exception e) {
            // SQL errors are attached to this lens's node through failedCommand.
            if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException))
                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SQLException)
                parser.failedCommand(node, e);
        } finally {
            // Only Script0 resets the title and bumps documents; Script1 runs of a script leave
            // that to the first query.
            if (mode == Mode.Script0) { // the code lens run (and a script's first query): done
                command.title = normalTitle;
                server.documentsBump();
            }
            if (rs != null)
                try { rs.close(); } catch (SQLException e) { }
            // Clearing stmt here is what lets executeCommand run a new query next time instead of
            // cancelling.
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) { }
            }
        }
    }
}
