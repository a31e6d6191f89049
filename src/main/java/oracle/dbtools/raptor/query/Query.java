package oracle.dbtools.raptor.query;

/**
 * A query read from a query XML file.
 */
public final class Query {

    private final String id;
    private final String sql;

    /**
     * Built by QueryXMLSupport; sql is null when the query has no sql element.
     */
    Query(String id, String sql) {
        this.id = id;
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String toString() {
        return id;
    }
}
