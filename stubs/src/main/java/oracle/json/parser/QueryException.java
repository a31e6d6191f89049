/*
 * Stand-in for oracle.json.parser.QueryException: a filter (QBE) that cannot be evaluated.
 */
package oracle.json.parser;

public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }
}
