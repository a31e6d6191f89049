package oracle.dbtools.rest.resource.jdbc;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the current row of a result set as column label (lower case) to value: character LOBs as readers, dates
 * and times as timestamps, nested cursors as result sets, other values as the driver gives them.
 */
@Provides
public class LegacyResultSets {

    /**
     * Keys keep the result set's column order. If two labels are equal once lower-cased, the later
     * column's value replaces the earlier one but keeps its position.
     */
    public Map<String, Object> columns(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String label = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            Object value;
            switch (md.getColumnType(i)) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // DATE columns are read as timestamps too, so the time of day they hold is kept.
                value = rs.getTimestamp(i);
                break;
            default:
                value = rs.getObject(i);
            }
            // Only a Clob becomes a reader. A null column stays null, because instanceof is false
            // for null.
            if (value instanceof Clob) {
                value = ((Clob) value).getCharacterStream();
            }
            row.put(label, value);
        }
        return row;
    }
}
