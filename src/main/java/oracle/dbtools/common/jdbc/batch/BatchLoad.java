/*
 * Streams delimited text into one prepared insert and writes a line report. Builder turns the
 * option map into a delimiter and a batch size. load() reads the header, maps each name through
 * the aliases, and prepares an insert with one placeholder per column. It then binds each data row
 * as strings and queues it, running the queue whenever it reaches the batch size and once more at
 * the end. The summed batch errors decide between commit and rollback.
 */
package oracle.dbtools.common.jdbc.batch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * One load of comma separated values into a table: the first line names the columns (or their aliases), each other
 * line is a row. Rows are inserted in batches; a batch that fails is reported and counted in error. The report,
 * written to the output, ends with the number of rows processed and in error; the rows are committed when none is in
 * error.
 */
public class BatchLoad {
    private final Connection connection;
    private final String table;
    private final char delimiter;
    private final int batchRows;
    private final Map<String, String> columnAliases;

    BatchLoad(Connection connection, String table, char delimiter, int batchRows, Map<String, String> columnAliases) {
        this.connection = connection;
        this.table = table;
        this.delimiter = delimiter;
        this.batchRows = batchRows;
        this.columnAliases = columnAliases;
    }

    public static class Builder {
        private final Connection connection;
        private final String table;
        private Map<String, String> parameters = Map.of();
        private Map<String, String> columnAliases = Map.of();

        Builder(Connection connection, String table) {
            this.connection = connection;
            this.table = table;
        }

        /**
         * @param parameters the load options: {@code delimiter} (default {@code ,}), {@code batchRows} (rows
         *                   inserted at once, default 50)
         */
        public Builder parameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        /** @param columnAliases the column of each alias the header row may use */
        public Builder columnAliases(Map<String, String> columnAliases) {
            this.columnAliases = columnAliases;
            return this;
        }

        public BatchLoad build() {
            // Only the first character counts, so "|;" gives '|', and an empty value falls back to
            // a comma.
            String delimiter = parameters.getOrDefault("delimiter", ",");
            // A value that is not an integer throws NumberFormatException from build(); zero or
            // less becomes 1.
            int batchRows = Integer.parseInt(parameters.getOrDefault("batchRows", "50"));
            return new BatchLoad(connection, table, delimiter.isEmpty() ? ',' : delimiter.charAt(0),
                    Math.max(1, batchRows), columnAliases);
        }
    }

    public void load(InputStream in, OutputStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        PrintWriter report = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        String header = reader.readLine();
        // Empty input writes only this error, without the two count lines.
        if (header == null) {
            report.println("#ERROR no header row");
            report.flush();
            return;
        }
        List<String> columns = new ArrayList<>();
        StringJoiner names = new StringJoiner(", ");
        StringJoiner binds = new StringJoiner(", ");
        for (String column : fields(header)) {
            // Alias lookup is exact and case-sensitive; a header name with no alias is used as the
            // column itself.
            String name = columnAliases.getOrDefault(column, column);
            columns.add(name);
            // Each name is double-quoted with inner quotes doubled, so a"b becomes "a""b".
            names.add('"' + name.replace("\"", "\"\"") + '"');
            binds.add("?");
        }
        long processed = 0;
        long errors = 0;
        // For table hr.emp and header id,name the text is insert into "hr"."emp" ("id", "name")
        // values (?, ?).
        try (PreparedStatement insert = connection.prepareStatement("insert into " + quoted(table) + " (" + names
                + ") values (" + binds + ")")) {
            int pending = 0;
            for (String line; (line = reader.readLine()) != null;) {
                // Blank lines are neither inserted nor counted.
                if (line.isEmpty()) {
                    continue;
                }
                List<String> values = fields(line);
                for (int i = 0; i < columns.size(); i++) {
                    insert.setString(i + 1, i < values.size() && !values.get(i).isEmpty() ? values.get(i) : null);
                }
                insert.addBatch();
                processed++;
                // With 120 rows and batchRows 50, two batches of 50 run here and the last 20 run
                // after the loop.
                if (++pending == batchRows) {
                    errors += execute(insert, pending, report);
                    pending = 0;
                }
            }
            if (pending > 0) {
                errors += execute(insert, pending, report);
            }
            // One failed batch also rolls back the batches that succeeded.
            if (errors == 0) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException e) {
            report.println("#ERROR " + e.getMessage());
        }
        report.println("#INFO Number of rows processed: " + processed);
        report.println("#INFO Number of rows in error: " + errors);
        report.flush();
    }

    private static long execute(PreparedStatement insert, int rows, PrintWriter report) throws SQLException {
        try {
            insert.executeBatch();
            return 0;
        } catch (BatchUpdateException e) {
            // The whole batch counts as failed whatever the driver reports per row. The queue is
            // cleared so the next batch starts empty.
            report.println("#ERROR " + e.getMessage());
            insert.clearBatch();
            return rows;
        }
    }

    /** @return the fields of a line, double quotes around a field holding the delimiter ({@code ""} for a quote) */
    private List<String> fields(String line) {
        // Walks the line once, toggling quoted mode at each lone quote. The delimiter splits only
        // outside quotes, so a,"b,c",d gives the three fields a, then b,c, then d.
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote is one literal quote: "say ""hi""" reads as say
                // "hi".
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so n delimiters give n+1 fields, and a trailing
        // delimiter gives a final empty field.
        fields.add(field.toString());
        return fields;
    }

    private static String quoted(String name) {
        StringJoiner quoted = new StringJoiner(".");
        for (String part : name.split("\\.")) {
            quoted.add('"' + part.replace("\"", "\"\"") + '"');
        }
        return quoted.toString();
    }
}
