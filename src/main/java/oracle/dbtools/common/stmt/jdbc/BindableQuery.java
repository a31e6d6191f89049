package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared {@link Statement} whose named parameters are bound from a map.
 */
public class BindableQuery implements AutoCloseable {
    private final Statement statement;
    private final PreparedStatement ps;

    BindableQuery(Statement statement, PreparedStatement ps) {
        this.statement = statement;
        this.ps = ps;
    }

    /**
     * Binds each parameter to the value of its name in the map; names are
     * matched in any case, and a missing name binds null.
     */
    public BindableQuery bind(Map<String, ?> values) throws SQLException {
        // Every '?' is bound, so a name used twice gets the same value at each position. Binding
        // again replaces the earlier values.
        Binds.bind(statement, ps, values);
        return this;
    }

    public ResultSet executeQuery() throws SQLException {
        return ps.executeQuery();
    }

    /**
     * @return the number of rows changed
     */
    public int executeUpdate() throws SQLException {
        // The JDBC update count of the statement.
        return ps.executeUpdate();
    }

    public Statement statement() {
        return statement;
    }

    @Override
    public void close() throws SQLException {
        ps.close();
    }
}
