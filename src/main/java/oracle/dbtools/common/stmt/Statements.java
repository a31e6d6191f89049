package oracle.dbtools.common.stmt;

/**
 * Starts {@link Statement}s.
 */
public class Statements {

    /**
     * @return a builder of a query or other statement run once
     */
    public Statement.Builder query() {
        return new Statement.Builder();
    }

    /**
     * @return a builder of a call, such as a PL/SQL block with OUT parameters
     */
    public Statement.Builder call() {
        // The same builder as query(); a statement becomes a call when prepared with
        // JDBCStatements.call.
        return new Statement.Builder();
    }
}
