/*
 * Stand-in for the SQL/PL/SQL grammar and parser (oracle.dbtools.parser.plsql.SqlEarley): a statement
 * recogniser, not a grammar. It splits a script into statements (SQL ended by ';' or a '/' line, SQL*Plus
 * commands ended by the line end, PL/SQL blocks and JavaScript blocks), labels each statement with its kind
 * (sql_statement, query, explain_plan, sqlplus_command with connect/disconnect/set_command/include/execute,
 * block_stmt, create_plsql, javascript), marks subprograms (subprg_body), parameters (prm_spec),
 * declarations (basic_d), the JavaScript row callback after "->" and every token (keywords as 'KEYWORD').
 * A statement over the whole text is the root itself (the root carries its symbols too).
 * Syntax errors: unknown statement start, unbalanced parentheses, unterminated strings and comments.
 */
package oracle.dbtools.parser.plsql;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

/**
 * Splits and labels statements by scanning tokens for leading words, terminators and bracket depth
 * rather than by deriving them from grammar rules, so unlike a full SQL grammar it raises no error
 * for a statement that starts with a known word and has balanced parentheses: "SELECT FROM WHERE;"
 * starts with SELECT, ends at the ';', is labelled query and gets no error here, while a real SQL
 * parse would reject it.
 */
public class SqlEarley extends Earley {
    private static SqlEarley instance;

    public static synchronized Earley getInstance() {
        if (instance == null)
            instance = new SqlEarley();
        return instance;
    }

    public static Earley partialRecognizer() {
        return getInstance();
    }

    static final Set<String> KEYWORDS = Set.of("SELECT", "FROM", "WHERE", "GROUP", "BY", "ORDER", "HAVING", "WITH", "AS",
            "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "MERGE", "USING", "MATCHED", "THEN", "CREATE", "OR",
            "REPLACE", "ALTER", "DROP", "TABLE", "VIEW", "INDEX", "SEQUENCE", "SYNONYM", "PROCEDURE", "FUNCTION",
            "PACKAGE", "BODY", "TRIGGER", "TYPE", "IS", "BEGIN", "END", "DECLARE", "RETURN", "IF", "ELSE", "ELSIF",
            "LOOP", "WHILE", "FOR", "EXIT", "WHEN", "CASE", "NULL", "NOT", "AND", "IN", "OUT", "LIKE", "BETWEEN",
            "EXISTS", "DISTINCT", "UNION", "ALL", "MINUS", "INTERSECT", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER",
            "FULL", "ON", "OFF", "COMMIT", "ROLLBACK", "GRANT", "REVOKE", "TRUNCATE", "EXPLAIN", "PLAN", "CONNECT",
            "DISCONNECT", "PRIOR", "START", "ROWNUM", "PRIMARY", "KEY", "FOREIGN", "REFERENCES", "CONSTRAINT",
            "DEFAULT", "UNIQUE", "CHECK", "NUMBER", "VARCHAR2", "DATE", "CLOB", "EXCEPTION", "RAISE", "OTHERS",
            "EXECUTE", "INCLUDE", "SCRIPT", "COMMENT", "CALL");
    /** words that start a SQL statement */
    static final Set<String> STATEMENTS = Set.of("SELECT", "WITH", "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE",
            "ALTER", "DROP", "TRUNCATE", "GRANT", "REVOKE", "COMMIT", "ROLLBACK", "SAVEPOINT", "EXPLAIN", "COMMENT",
            "CALL", "LOCK", "RENAME", "ANALYZE", "DECLARE", "BEGIN");
    /** SQL*Plus commands (one line) and the label each gets */
    static final String[][] COMMANDS = { { "CONNECT", "connect" }, { "CONN", "connect" }, { "DISCONNECT", "disconnect" },
            { "SET", "set_command" }, { "INCLUDE", "include" }, { "EXECUTE", "execute" }, { "EXEC", "execute" } };

    private SqlEarley() {
        for (String s : new String[] { "sql_statements", "sql_statement", "sqlplus_command", "query", "explain_plan",
                "block_stmt", "create_plsql", "subprg_body", "prm_spec", "basic_d", "javascript", "set_value" })
            symbol(s);
        for (String k : KEYWORDS)
            symbol("'" + k + "'");
    }

    @Override
    protected ParseNode recognize(List<LexerToken> src, Matrix m) {
        ParseNode root = node(0, src.size(), "sql_statements");
        for (int i = 0; i < src.size(); i++)
            if (src.get(i).isUnterminated())
                m.error(i, "unterminated " + (src.get(i).type == Token.COMMENT ? "comment" : "quoted string"));
        int i = 0;
        while (i < src.size())
            i = statement(src, i, root, m);
        merge(root);
        for (int t = 0; t < src.size(); t++) {
            ParseNode deepest = root.leafAtPos(t);
            String label = leafLabel(src.get(t));
            if (deepest.from == t && deepest.to == t + 1)
                deepest.addContent(label);
            else
                deepest.addChild(node(t, t + 1, label));
        }
        return root;
    }

    private String leafLabel(LexerToken t) {
        String upper = t.content.toUpperCase(Locale.ROOT);
        switch (t.type) {
        case IDENTIFIER:
            return KEYWORDS.contains(upper) ? "'" + upper + "'" : "identifier";
        case DQUOTED_STRING:
            return "identifier";
        case QUOTED_STRING:
            return "string_literal";
        case DIGITS:
            return "numeric_literal";
        default:
            return "'" + t.content + "'";
        }
    }

    private static String word(List<LexerToken> src, int i) {
        return i < src.size() ? src.get(i).content.toUpperCase(Locale.ROOT) : "";
    }

    /** @return true when token i is a '/' alone on its line */
    private static boolean slashLine(List<LexerToken> src, int i) {
        return "/".equals(src.get(i).content) && src.get(i).startsLine && (i + 1 == src.size() || src.get(i + 1).startsLine);
    }

    /** Recognises the statement starting at token i; @return the position after it */
    private int statement(List<LexerToken> src, int i, ParseNode root, Matrix m) {
        String first = word(src, i);
        if ("{".equals(first)) {
            int j = block(src, i, m);
            root.addChild(node(i, Math.min(j + 1, src.size()), "javascript"));
            return j + 1;
        }
        if ("SCRIPT".equals(first) || "DECLARE".equals(first) || "BEGIN".equals(first) || isCreatePlsql(src, i)) {
            int j = i + 1;
            while (j < src.size() && !slashLine(src, j))
                j++;
            int to = Math.min(j + 1, src.size());
            if ("SCRIPT".equals(first)) {
                root.addChild(node(i, to, "javascript"));
                return to;
            }
            if ("CREATE".equals(first)) {
                ParseNode stmt = root.addChild(node(i, to, "sql_statement", "create_plsql"));
                plsql(src, i, j, stmt, true);
            } else {
                ParseNode stmt = root.addChild(node(i, to, "sql_statement", "block_stmt"));
                if ("DECLARE".equals(first))
                    declarations(src, i + 1, j, stmt);
            }
            checkParens(src, i, j, m);
            return to;
        }
        for (String[] c : COMMANDS)
            if (c[0].equals(first)) {
                int j = i + 1;
                while (j < src.size() && !src.get(j).startsLine)
                    j++;
                ParseNode cmd = root.addChild(node(i, j, "sqlplus_command", c[1]));
                int valueEnd = ";".equals(src.get(j - 1).content) ? j - 1 : j;
                if ("set_command".equals(c[1]) && i + 2 < valueEnd)
                    cmd.addChild(node(i + 2, valueEnd, "set_value"));
                return j;
            }
        // SQL up to ';' outside parentheses and braces, or a '/' line
        int depth = 0, j = i, arrow = -1;
        for (; j < src.size(); j++) {
            String c = src.get(j).content;
            if (j > i && slashLine(src, j))
                break;
            if ("(".equals(c) || "{".equals(c))
                depth++;
            else if (")".equals(c) || "}".equals(c))
                depth--;
            else if ("->".equals(c) && arrow < 0 && depth == 0)
                arrow = j;
            else if (";".equals(c) && depth <= 0)
                break;
        }
        int to = Math.min(j + 1, src.size());
        ParseNode stmt = root.addChild(node(i, to, "sql_statement"));
        if ("SELECT".equals(first) || "WITH".equals(first) || "(".equals(first))
            stmt.addContent("query");
        else if ("EXPLAIN".equals(first))
            stmt.addContent("explain_plan");
        else if (!STATEMENTS.contains(first))
            m.error(i, "unknown statement " + src.get(i).content);
        if (0 <= arrow && arrow + 1 < j)
            stmt.addChild(node(arrow + 1, j, "javascript"));
        checkParens(src, i, arrow < 0 ? j : arrow, m);
        return to;
    }

    private static boolean isCreatePlsql(List<LexerToken> src, int i) {
        if (!"CREATE".equals(word(src, i)))
            return false;
        int j = i + 1;
        if ("OR".equals(word(src, j)) && "REPLACE".equals(word(src, j + 1)))
            j += 2;
        if ("EDITIONABLE".equals(word(src, j)) || "NONEDITIONABLE".equals(word(src, j)))
            j++;
        return Set.of("PROCEDURE", "FUNCTION", "PACKAGE", "TRIGGER", "TYPE").contains(word(src, j));
    }

    /** Marks the subprograms in [from,end), with their parameters, and the declarations of a top one */
    private void plsql(List<LexerToken> src, int from, int end, ParseNode stmt, boolean top) {
        for (int j = from; j < end; j++) {
            String w = word(src, j);
            if (!("PROCEDURE".equals(w) || "FUNCTION".equals(w)) || j + 1 >= end)
                continue;
            int k = j + 1;
            while (k + 2 < end && ".".equals(src.get(k + 1).content))
                k += 2;
            int headerEnd = k + 1, depth = 0;
            for (; headerEnd < end; headerEnd++) {
                String c = word(src, headerEnd);
                if ("(".equals(c))
                    depth++;
                else if (")".equals(c))
                    depth--;
                else if (depth == 0 && ("IS".equals(c) || "AS".equals(c) || ";".equals(c)))
                    break;
            }
            ParseNode sub = stmt.addChild(node(j, top ? end : headerEnd, "subprg_body"));
            if (k + 1 < end && "(".equals(src.get(k + 1).content)) {
                int p = k + 2, d = 0;
                for (int q = p; q < headerEnd; q++) {
                    String c = src.get(q).content;
                    if ("(".equals(c))
                        d++;
                    else if (")".equals(c) && d > 0)
                        d--;
                    else if (d == 0 && (",".equals(c) || ")".equals(c))) {
                        if (p < q)
                            sub.addChild(node(p, q, "prm_spec"));
                        p = q + 1;
                        if (")".equals(c))
                            break;
                    }
                }
            }
            if (top) {
                if (headerEnd < end && !";".equals(src.get(headerEnd).content))
                    declarations(src, headerEnd + 1, end, sub);
                return;
            }
            j = headerEnd;
        }
    }

    /** Marks the declarations ended by ';' from token i up to BEGIN */
    private void declarations(List<LexerToken> src, int i, int end, ParseNode parent) {
        int p = i;
        for (int j = i; j < end; j++) {
            String w = word(src, j);
            if ("BEGIN".equals(w) || "PROCEDURE".equals(w) || "FUNCTION".equals(w))
                return;
            if (";".equals(w)) {
                if (p < j)
                    parent.addChild(node(p, j + 1, "basic_d"));
                p = j + 1;
            }
        }
    }

    private static void checkParens(List<LexerToken> src, int from, int to, Matrix m) {
        int depth = 0, open = -1;
        for (int j = from; j < to && j < src.size(); j++) {
            String c = src.get(j).content;
            if ("(".equals(c)) {
                if (depth++ == 0)
                    open = j;
            } else if (")".equals(c) && --depth < 0) {
                m.error(j, "unbalanced ')'");
                return;
            }
        }
        if (0 < depth)
            m.error(open, "missing ')'");
    }
}
