/*
 * Finds the word that ends at the cursor, uppercases it and lists the tables and views whose names
 * start with it, each as a TABLE completion.
 */
package oracle.dbtools.app;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.lsp.LSP;

/** Completes the word before the cursor with the names of the tables and views the connection sees. */
public class SqlCompleter extends Completer {
    Connection conn;

    public SqlCompleter(Connection conn) {
        this.conn = conn;
    }

    @Override
    public CompletionList complete(String input, int pos) {
        int start = pos;
        // Scans back over letters, digits, _, $ and #: for "from emp_d" with the cursor at the end
        // the prefix is EMP_D; at position 0 it is empty.
        while (0 < start && (Character.isLetterOrDigit(input.charAt(start - 1)) || "_$#".indexOf(input.charAt(start - 1)) >= 0))
            start--;
        String prefix = input.substring(start, pos).toUpperCase(Locale.ROOT);
        CompletionList ret = new CompletionList();
        // Underscores are escaped so they match literally: EMP_D becomes the pattern EMP\_D%, and
        // an empty prefix gives %, which lists every table. On an SQLException a warning is logged
        // and the items found so far are returned.
        try (ResultSet rs = conn.getMetaData().getTables(null, null, prefix.replace("_", "\\_") + "%", new String[] { "TABLE", "VIEW" })) {
            while (rs.next())
                ret.add(new CompletionItem(rs.getString("TABLE_NAME"), CompletionItem.Type.TABLE));
        } catch (SQLException e) {
            LSP.Log.warning(e.getMessage());
        }
        return ret;
    }
}
