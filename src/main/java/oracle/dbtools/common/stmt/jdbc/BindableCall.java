package oracle.dbtools.common.stmt.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared call: its IN parameters are bound from a map, its OUT
 * parameters read from the {@link BindableCallResults}.
 */
public class BindableCall implements AutoCloseable {
    private final Statement statement;
    private final CallableStatement cs;

    BindableCall(Statement statement, CallableStatement cs) throws SQLException {
        this.statement = statement;
        this.cs = cs;
        // JDBC positions are 1-based and follow binds in text order.
        List<String> binds = statement.binds();
        for (int i = 0; i < binds.size(); i++) {
            Statement.Parameter parameter = statement.parameter(binds.get(i));
            // Every occurrence of an OUT or INOUT name is registered; undeclared names count as
            // IN.
            if (parameter != null && parameter.access() != ParameterAccess.IN) {
                cs.registerOutParameter(i + 1, Binds.sqlType(parameter.type()));
            }
        }
    }

    /**
     * Binds each IN parameter to the value of its name in the map.
     */
    public BindableCall bind(Map<String, ?> values) throws SQLException {
        Binds.bind(statement, cs, values);
        return this;
    }

    /**
     * Runs the call.
     */
    public BindableCallResults execute() throws SQLException {
        boolean resultSet = cs.execute();
        // The update count is read only when no result set came back; JDBC reports -1 for none,
        // which is clamped to 0.
        int count = resultSet ? 0 : cs.getUpdateCount();
        return new BindableCallResults(this, cs, new int[] { Math.max(count, 0) });
    }

    public Statement statement() {
        return statement;
    }

    @Override
    public void close() throws SQLException {
        cs.close();
    }
}
