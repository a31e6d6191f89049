/*
 * Binds a map of values to the positional markers of a Statement. The bind method walks the
 * statement's bind names in order, value looks each name up in the map, and sqlType picks the JDBC
 * type used for null values and for OUT registration.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;

/**
 * Sets the values of the named parameters of a statement.
 */
final class Binds {
    private Binds() {
    }

    /**
     * Sets each IN parameter to the value of its name in the map (in any
     * case); a name missing from the map is bound to null.
     */
    static void bind(Statement statement, PreparedStatement ps, Map<String, ?> values) throws SQLException {
        List<String> binds = statement.binds();
        // Index i is the ith marker, so JDBC positions are i + 1; a name used twice is bound at
        // each of its positions.
        for (int i = 0; i < binds.size(); i++) {
            Statement.Parameter parameter = statement.parameter(binds.get(i));
            // OUT-only parameters are left to the call's registration; INOUT and undeclared names
            // are still bound.
            if (parameter != null && parameter.access() == ParameterAccess.OUT) {
                continue;
            }
            Object value = value(values, binds.get(i));
            if (value == null) {
                // An undeclared name binds null as VARCHAR, because Object falls through to the
                // default type.
                ps.setNull(i + 1, sqlType(parameter == null ? Object.class : parameter.type()));
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    /**
     * Tries the exact key first, then each key upper-cased against the name, which binds already
     * upper-cases; a null map or no match gives null.
     */
    static Object value(Map<String, ?> values, String name) {
        if (values == null) {
            return null;
        } else if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getKey().toUpperCase(Locale.ROOT).equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static int sqlType(Class<?> type) {
        if (type == String.class) {
            return Types.VARCHAR;
        } else if (Number.class.isAssignableFrom(type)) {
            return Types.NUMERIC;
        } else if (type == Timestamp.class || type == java.util.Date.class) {
            return Types.TIMESTAMP;
        } else if (type == Clob.class) {
            return Types.CLOB;
        } else if (type == Boolean.class) {
            return Types.BOOLEAN;
        } else if (type == java.sql.ResultSet.class) {
            return Types.REF_CURSOR;
        }
        return Types.VARCHAR;
    }
}
