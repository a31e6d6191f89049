package oracle.dbtools.data.model;

/**
 * The Oracle column types a data load detects and creates; {@link #toString()} is the type's SQL text.
 */
public enum DataType {
    NUMBER("NUMBER"), FLOAT("FLOAT"), VARCHAR2("VARCHAR2"), NVARCHAR2("NVARCHAR2"), CHAR("CHAR"), NCHAR("NCHAR"),
    /**
     * The text is the full type name. DateValidator compares it exactly with Column.getType(), so
     * a column type must be spelled this way to require a zone.
     */
    DATE("DATE"), TIMESTAMP("TIMESTAMP"), TIMESTAMPTZ("TIMESTAMP WITH TIME ZONE"),
    TIMESTAMPLTZ("TIMESTAMP WITH LOCAL TIME ZONE");

    private final String sql;

    DataType(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
