/*
 * Code lens command that runs the EXPLAIN PLAN statement under its node and writes the resulting
 * plan tree as an HTML grid file next to the document. executeCommand tags the plan with a
 * time-based statement id, runs it, then calls query to read the matching plan_table rows
 * hierarchically; query renders them through createHtmlWidget and closes the statement. The stmt
 * field is shared: while it is non-null, a further call cancels and closes it instead of
 * explaining again.
 */
package oracle.dbtools.lsp.commands.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.util.HtmlTreeTableWidget;

/*
 Syntax used:

 SET STATEMENT_ID = 'ET500'
 FOR select * from dept;

select SYS_CONNECT_BY_PATH(id, '.') "Path",id,parent_id,operation,options
from plan_table
CONNECT BY prior id = parent_id
        AND prior statement_id = statement_id
  START WITH id = 0
        AND statement_id = 'ET500'
  ORDER BY id;
 */
public class ExplainPlan extends CodeLens {

    final static String normalTitle = "Explain plan";
    /**
     * Snapshot of the parser's tokens taken after lexing finishes, so the node's token offsets
     * index a stable list.
     */
    List<LexerToken> full;
    String sql;

    public ExplainPlan(ParseNode node, BackgroundParser parser) {
        super(node, normalTitle, parser);
    }

    Statement stmt = null;
    private Object conn = null;

    @Override
    public Object executeCommand() {
        // Cancel path: a statement still open from a previous call is cancelled and closed, and
        // nothing new is explained.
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
        parser.waitForLexingFinish();
        full = new ArrayList<LexerToken>();
        full.addAll(parser.src);

        String s = parser.text.substring(full.get(node.from).begin, full.get(node.to - 1).end);
        // Whitespace is trimmed first so that a semicolon followed by spaces or a newline is still
        // removed.
        s = s.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        sql = s;

        conn = parser.getRegistry().getConnection();
        if (conn != null && conn instanceof Connection) {
            try {
                stmt = ((Connection) conn).createStatement();

                // ensure only one plan for this statement by setting statement id where id is time    
                String setStmtTd = "SET STATEMENT_ID =";
                String SQL = sql.toUpperCase();
                // The current millisecond count gives each run its own id, so the hierarchical
                // query below picks only this run's rows.
                String stmtId = "" + System.currentTimeMillis();
                // When no id is given, SET STATEMENT_ID = plus the quoted id is spliced in before
                // the first FOR in the uppercased copy; with id 123, EXPLAIN PLAN FOR select 1
                // from dual becomes EXPLAIN PLAN SET STATEMENT_ID ='123'  FOR select 1 from dual.
                if (!SQL.contains(setStmtTd)) {
                    int insPoint = SQL.indexOf("FOR");
                    sql = sql.substring(0, insPoint) + setStmtTd + "'" + stmtId + "'  " + sql.substring(insPoint);
                }

                stmt.execute(sql);
                // Walks plan_table from root step id 0 down through parent_id links within this
                // statement id; the first column is the dot-separated path of ids, such as .0.1.2
                // for step 2 under step 1, which createHtmlWidget uses as each row's unique
                // reference.
                String query =
                        "select SYS_CONNECT_BY_PATH(id, '.') \"Path\","
                        + "/*id,parent_id,*/OPERATION,OBJECT_NAME,OPTIONS,CARDINALITY,COST "
                        + " from plan_table \n"
                        + "CONNECT BY prior id = parent_id\n"
                        + "        AND prior statement_id = statement_id\n"
                        + "  START WITH id = 0\n"
                        + "        AND statement_id = '" + stmtId + "'\n"
                        + "  ORDER BY id";

                query(query);

                return "OK";
            } catch (Exception e) {
                if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException  
                    LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
            }
        } else {
            return new ResponseError(-32603, "Not connected", parser.languageServer.getLastUrl());
        }
    };

    private void query(String sql) {
        LanguageServer server = this.parser.languageServer;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            // The current renderer and its silent flag are saved so that the simple grid renderer
            // can be installed, non-silent, just for this render and then put back.
            boolean oldSilent = parser.getRenderer().isSilent;
            TableRenderer oldRenderer = parser.getRenderer();
            parser.getRenderer().isSilent = false;
            parser.setRenderer(TableRenderer.factory("simple grid",parser));
            String content = createHtmlWidget(rs).render();
            String fileExt = ".explainPlan.grid";
            String lastUrl = parser.docUrl;
            String uri = lastUrl.substring(1, lastUrl.length() - 1) + fileExt;
            String url = "\"" + uri + "\"";
            server.getLSP().createFile(uri, content);
            parser.getRenderer().isSilent = oldSilent;
            parser.setRenderer(oldRenderer);
            parser.getRenderer().jsCallback = null;
            server.logStatement(sql);
            LSP.windowShowMessage("Query finished", 3);
        } catch (Exception e) {
            if (!(e instanceof SQLException || e instanceof SQLSyntaxErrorException)) // java.sql.SQLSyntaxErrorException  
                LSP.Log.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SQLException) {
                parser.failedCommand(node, e);
            }
        } finally {
            // Runs after success or failure: all documents are refreshed, then the result set and
            // statement are closed and stmt is cleared, so the next call starts a new plan.
            server.documentsBump();
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * Column 1 is the path, so it becomes each row's reference and is left out of the grid, while
     * columns 2 to n fill the headers and cells; the six-column query above gives five headers,
     * OPERATION through COST.
     */
    public HtmlTreeTableWidget createHtmlWidget(ResultSet rs) throws SQLException {
        HtmlTreeTableWidget ttw = new HtmlTreeTableWidget();
        ResultSetMetaData meta = rs.getMetaData();
        ttw.columnNames = new String[meta.getColumnCount() - 1];
        for (int i = 0; i < meta.getColumnCount() - 1; i++) {
            ttw.columnNames[i] = meta.getColumnName(i + 2);
        }
        while (rs.next()) {
            String[] row = new String[ttw.columnNames.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getString(i + 2);
            }

            ttw.append(null,
                    row, // array of col data
                    rs.getString(1), // id/path unique reference
                    null, // tt
                    null); // iconSrc
        }
        return ttw;
    }

}
