/*
 * Stand-in for the SQL*Plus-style script runner host. It splits a script into statements (a SQL*Plus command is
 * one line; SQL ends with ';' or a '/' line, a PL/SQL block with a '/' line), replaces &name and
 * &&name substitution variables, and runs each statement through the CommandRegistry listeners.
 * Built in: PROMPT, TTITLE, SHOW (dispatched to the SHOW topics), @, @@ and START (nested scripts with
 * arguments &1..&n), and SQL, run on the current connection with its rows written tab-separated.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * Runs statements over plain JDBC, unlike SQL*Plus in its output: a query's rows are written
 * tab-separated with no column headings or formatting, and any other statement reports its JDBC
 * update count as "N rows affected", where SQL*Plus prints headings and messages such as "1 row
 * updated." or "Table created." (a CREATE TABLE here typically prints "0 rows affected").
 */
public class ScriptRunner {

    private static final Set<String> SQL_WORDS = Set.of("select", "with", "insert", "update", "delete", "merge",
            "create", "alter", "drop", "truncate", "grant", "revoke", "comment", "commit", "rollback", "savepoint",
            "lock", "call", "begin", "declare");
    private static final Pattern SUBSTITUTION = Pattern.compile("&(&?)([A-Za-z0-9_$#]+)\\.?");

    private final ScriptRunnerContext ctx;
    private final Path baseDir;

    /**
     * @param baseDir the folder @ and START resolve script names in
     */
    public ScriptRunner(ScriptRunnerContext ctx, Path baseDir) {
        this.ctx = ctx;
        this.baseDir = baseDir;
    }

    /** Runs the statements of the script text; @@ resolves names in {@code scriptDir} */
    public void run(String script, Path scriptDir) {
        StringBuilder sql = null;
        boolean block = false;
        for (String line : script.split("\\R")) {
            String trimmed = line.trim();
            if (sql != null) {
                if (trimmed.equals("/") || (!block && trimmed.endsWith(";"))) {
                    if (!trimmed.equals("/")) {
                        sql.append(trimmed, 0, trimmed.length() - 1);
                    }
                    runStatement(sql.toString(), scriptDir);
                    sql = null;
                } else {
                    sql.append(line).append('\n');
                }
                continue;
            }
            String first = trimmed.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty() || trimmed.startsWith("--") || first.equals("rem") || first.equals("remark")) {
                continue;
            }
            if (SQL_WORDS.contains(first)) {
                block = first.equals("begin") || first.equals("declare");
                sql = new StringBuilder();
                if (!block && trimmed.endsWith(";")) {
                    runStatement(trimmed.substring(0, trimmed.length() - 1), scriptDir);
                    sql = null;
                } else {
                    sql.append(line).append('\n');
                }
            } else {
                runStatement(trimmed, scriptDir);
            }
        }
        if (sql != null) {
            runStatement(sql.toString(), scriptDir);
        }
    }

    private void runStatement(String text, Path scriptDir) {
        String sql = substitute(text);
        SQLCommand cmd = new SQLCommand(sql, kind(sql));
        Connection conn = ctx.getCurrentConnection();
        List<CommandListener> listeners = CommandRegistry.getListeners(cmd.getStmtSubType());
        listeners.forEach(l -> l.beginEvent(conn, ctx, cmd));
        boolean handled = false;
        for (CommandListener l : listeners) {
            if (l.handleEvent(conn, ctx, cmd)) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            builtIn(conn, cmd, scriptDir);
        }
        listeners.forEach(l -> l.endEvent(conn, ctx, cmd));
    }

    private static StmtSubType kind(String sql) {
        String[] words = sql.trim().toLowerCase(Locale.ROOT).split("\\s+");
        String first = words[0];
        if (first.startsWith("@@")) {
            return StmtSubType.G_S_ATNESTED;
        } else if (first.startsWith("@")) {
            return StmtSubType.G_S_AT;
        } else if (first.equals("sta") || first.equals("start")) {
            return StmtSubType.G_S_START;
        } else if (first.equals("set")) {
            return words.length > 1 && words[1].equals("argument") ? StmtSubType.G_S_SET_ARGUMENT : StmtSubType.G_S_SET;
        } else if (first.equals("sho") || first.equals("show")) {
            return StmtSubType.G_S_SHOW;
        } else if (first.equals("help") || first.equals("?")) {
            return StmtSubType.G_S_HELP;
        } else if (first.equals("pro") || first.equals("prompt")) {
            return StmtSubType.G_S_PROMPT;
        } else if ("ttitle".startsWith(first) && first.length() >= 3) {
            return StmtSubType.G_S_TTITLE;
        }
        return SQL_WORDS.contains(first) ? StmtSubType.G_S_SQL : StmtSubType.G_S_UNKNOWN;
    }

    private String substitute(String text) {
        Matcher m = SUBSTITUTION.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(2);
            String value = ctx.getMap().get(name);
            if (value == null) {
                value = ctx.getSubstitutionFieldProvider().getPromptedField(ctx, "Enter value for " + name + ": ", false);
                if (!m.group(1).isEmpty() && value != null) {
                    ctx.getMap().put(name, value);
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return m.appendTail(sb).toString();
    }

    private void builtIn(Connection conn, SQLCommand cmd, Path scriptDir) {
        String sql = cmd.getSql().trim();
        String[] words = sql.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (cmd.getStmtSubType()) {
        case G_S_PROMPT:
            ctx.writeln(rest);
            break;
        case G_S_TTITLE:
            ctx.setTTitle(rest.equalsIgnoreCase("off") ? null : () -> "ttitle " + rest);
            break;
        case G_S_SHOW:
            show(conn, cmd, rest);
            break;
        case G_S_AT:
        case G_S_ATNESTED:
        case G_S_START:
            nested(cmd.getStmtSubType(), sql, scriptDir);
            break;
        case G_S_SQL:
            execute(conn, sql);
            break;
        default:
            ctx.writeln("SP2-0042: unknown command \"" + sql + "\" - rest of line ignored.");
        }
    }

    private void show(Connection conn, SQLCommand cmd, String topic) {
        IShowCommand show = CommandRegistry.getShowCommand(topic.split("\\s+")[0]);
        if (show == null || (show.needsDatabase() && conn == null)) {
            ctx.writeln(show == null ? "SP2-0158: unknown SHOW option \"" + topic + "\"" : "SP2-0640: Not connected");
        } else if (!show.handleShow(conn, ctx, cmd)) {
            ctx.writeln("SP2-0158: SHOW " + topic + " is not available on this connection");
        }
    }

    private void nested(StmtSubType kind, String sql, Path scriptDir) {
        List<String> words = new ArrayList<>(List.of(sql.replaceFirst("^@@?", "@ ").split("\\s+")));
        words.remove(0);
        if (words.isEmpty()) {
            ctx.writeln("SP2-1506: START, @ or @@ command has no arguments");
            return;
        }
        Path dir = kind == StmtSubType.G_S_ATNESTED ? scriptDir : baseDir;
        Path file = dir.resolve(words.get(0));
        if (!Files.exists(file) && !words.get(0).contains(".")) {
            file = dir.resolve(words.get(0) + ".sql");
        }
        for (int i = 1; i < words.size(); i++) {
            ctx.getMap().put(String.valueOf(i), words.get(i));
        }
        try {
            run(Files.readString(file), file.toAbsolutePath().getParent());
        } catch (IOException e) {
            ctx.writeln("SP2-0310: unable to open file \"" + words.get(0) + "\"");
        }
    }

    private void execute(Connection conn, String sql) {
        if (conn == null) {
            ctx.writeln("SP2-0640: Not connected");
            return;
        }
        try (Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        ctx.writeln(row.toString());
                    }
                }
            } else {
                ctx.writeln(st.getUpdateCount() + " rows affected");
            }
        } catch (SQLException e) {
            ctx.writeln(e.getMessage());
        }
    }
}
