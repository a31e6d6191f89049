package oracle.dbtools.data.formattors;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.util.Service;

/**
 * Turns the columns and values of a data load into DDL text, SQL literals and Java values for one column kind.
 */
public abstract class BaseFormattor {

    /**
     * May stay null; the locale then falls back to the JVM default, and the NLS provider is looked
     * up with a null connection.
     */
    protected Connection m_connection;

    public void setConnection(Connection connection) {
        m_connection = connection;
    }

    /**
     * @return the language of the connection's session (the JVM's without a connection)
     */
    public Locale getLocale() {
        return m_connection == null ? Locale.getDefault() : NLSUtils.getNLSSessionLocale(m_connection);
    }

    /**
     * @return the identifier in double quotes, so that its case is kept
     */
    public String addDoubleQuote(String name) {
        // A name that already starts with a double quote is taken as quoted and kept as is, so it
        // is never quoted twice.
        return name.startsWith("\"") ? name : Service.quoteIdentifier(name, '"');
    }

    /** @return the column's definition in CREATE TABLE */
    public abstract String formatColumn(Column column);

    /** @return the value as a SQL expression of the column's type */
    public abstract String formatData(Object data, Column column);

    /** @return the value as the Java object bound for the column */
    public abstract Object formatDataForJava(Object data, Column column) throws Exception;

    /** @return the JDBC type code of the SQL type */
    public abstract int getSqlType(String type);
}
