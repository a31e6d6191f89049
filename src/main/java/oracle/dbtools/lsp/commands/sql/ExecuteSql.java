/*
 * Code lens command that runs the SQL statement under its node on the registry's JDBC connection,
 * and doubles as a cancel button while that statement runs. The stmt field is the shared state: a
 * non-null stmt makes the next call cancel and close it instead of starting a new run. Standalone
 * calls swap the lens title to the cancel text and execute on a new thread, whose finally block
 * restores the title; other modes execute synchronously in the caller's thread.
 */
package oracle.dbtools.lsp.commands.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class ExecuteSql extends CodeLens {

    final static String normalTitle = "Execute statement:";
    final static String cancelTitle = "Cancel running statement:";

    public ExecuteSql(ParseNode node, BackgroundParser parser) {
        super(node, normalTitle, parser);
    }

    /**
     * Non-null only while a statement is open; command closes it and sets it back to null when
     * execution ends.
     */
    Statement stmt = null;

    @Override
    public Object executeCommand() {
        return executeCommand(Query.Mode.Standalone);
    }

    public Object executeCommand(final Query.Mode mode) {
        // A second click while running cancels, restores the normal title and closes the statement
        // in finally, without running anything.
        if (stmt != null) {
            try {
                stmt.cancel();
                command.title = normalTitle;
                parser.documentBump();
                return "OK";
            } catch (SQLException e) {
                if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException  
                    LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), stmt);
            } finally {
                if (stmt != null)
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException e) {
                    }
            }
        }
        String s = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
        // EXECUTE calls are wrapped into an anonymous block, so EXECUTE p(1); becomes begin, p(1);
        // and end; on separate lines. Otherwise a trailing semicolon is dropped for plain
        // statements but kept when the node contains a block_stmt, which needs its closing end;,
        // and failing that a trailing slash is dropped.
        if(s.toUpperCase().startsWith("EXECUTE ")) {
            s="begin \n"+s.substring("EXECUTE ".length())+"\n end;";
        } else if (s.endsWith(";") & !node.contains("block_stmt"))  {
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        final String sql = s;
        LanguageServer server = this.parser.languageServer;
        final Object coni = parser.getRegistry().getConnection();
        if (coni != null && coni instanceof Connection) {
            try {
                stmt = ((Connection) coni).createStatement();
                if (mode == Query.Mode.Standalone) {
                    command.title = cancelTitle;
                    parser.documentBump();
                    this.parser.resetDiagnostics();
                    // The thread runs in Script0 mode so that command's finally block knows the
                    // run came from the code lens and resets the title.
                    new Thread() {
                        public void run() {
                            command(sql, Query.Mode.Script0);
                        }
                    }.start();
                } else {
                    // runs in the caller's thread
                    command(sql,mode);
                }
                return "OK";
            } catch (Exception e) {
                if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException  
                    LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), coni);
            }
        } else {
            return new ResponseError(-32603, "Not connected", server.getLastUrl());
        }
    };

    private void command(String sql,Query.Mode mode) {
        LanguageServer server = this.parser.languageServer;
        try {
            stmt.execute(sql);
            server.logStatement(sql);
            // Only the first 20 characters are echoed, so a 35-character statement prints its
            // first 20 characters followed by ...finished.
            String abbrSql = (20 < sql.length() ? sql.substring(0, 20) : sql);
            System.out.println(abbrSql + "...finished");
            LSP.windowShowMessage("Statement finished", 3);
        } catch (Exception e) {
            if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException  
                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SQLException) {
                parser.failedCommand(node, e);
            }
        } finally {
            if (mode == Query.Mode.Script0){ // the code lens run: done
                command.title = normalTitle;
                server.documentsBump();
            }
            // Closing and clearing stmt here ends the running state, so the next click executes
            // again instead of cancelling.
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }

    }
}
