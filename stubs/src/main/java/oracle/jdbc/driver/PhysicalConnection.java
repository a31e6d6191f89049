/*
 * Stand-in for Oracle's physical JDBC connection class (oracle.jdbc.driver.PhysicalConnection): an
 * oracle.jdbc.OracleConnection that hands every call on to a connection of the stand-in driver, and holds the
 * session properties (AUTH_DB_ID, the database's identity) in the field sessionProperties.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import oracle.jdbc.OracleConnection;

public class PhysicalConnection implements OracleConnection {

    private final Connection conn;
    private final Map<String, String> sessionProperties;

    public PhysicalConnection(Connection conn, Map<String, String> sessionProperties) {
        this.conn = conn;
        this.sessionProperties = sessionProperties;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return type.isInstance(this) ? type.cast(this) : conn.unwrap(type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || conn.isWrapperFor(type);
    }

    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return conn.createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0) throws java.sql.SQLException {
        return conn.prepareStatement(a0);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0) throws java.sql.SQLException {
        return conn.prepareCall(a0);
    }

    @Override
    public String nativeSQL(String a0) throws java.sql.SQLException {
        return conn.nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        conn.setAutoCommit(a0);
    }

    @Override
    public boolean getAutoCommit() throws java.sql.SQLException {
        return conn.getAutoCommit();
    }

    @Override
    public void commit() throws java.sql.SQLException {
        conn.commit();
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        conn.rollback();
    }

    @Override
    public void close() throws java.sql.SQLException {
        conn.close();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return conn.isClosed();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return conn.getMetaData();
    }

    @Override
    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        conn.setReadOnly(a0);
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return conn.isReadOnly();
    }

    @Override
    public void setCatalog(String a0) throws java.sql.SQLException {
        conn.setCatalog(a0);
    }

    @Override
    public String getCatalog() throws java.sql.SQLException {
        return conn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        conn.setTransactionIsolation(a0);
    }

    @Override
    public int getTransactionIsolation() throws java.sql.SQLException {
        return conn.getTransactionIsolation();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return conn.getWarnings();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        conn.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return conn.createStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2) throws java.sql.SQLException {
        return conn.prepareStatement(a0, a1, a2);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2) throws java.sql.SQLException {
        return conn.prepareCall(a0, a1, a2);
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException {
        return conn.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws java.sql.SQLException {
        conn.setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws java.sql.SQLException {
        conn.setHoldability(a0);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return conn.getHoldability();
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return conn.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(String a0) throws java.sql.SQLException {
        return conn.setSavepoint(a0);
    }

    @Override
    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        conn.rollback(a0);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        conn.releaseSavepoint(a0);
    }

    @Override
    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return conn.createStatement(a0, a1, a2);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return conn.prepareStatement(a0, a1, a2, a3);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return conn.prepareCall(a0, a1, a2, a3);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1) throws java.sql.SQLException {
        return conn.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int[] a1) throws java.sql.SQLException {
        return conn.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, String[] a1) throws java.sql.SQLException {
        return conn.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        return conn.createClob();
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return conn.createBlob();
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return conn.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return conn.createSQLXML();
    }

    @Override
    public boolean isValid(int a0) throws java.sql.SQLException {
        return conn.isValid(a0);
    }

    @Override
    public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException {
        conn.setClientInfo(a0, a1);
    }

    @Override
    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        conn.setClientInfo(a0);
    }

    @Override
    public String getClientInfo(String a0) throws java.sql.SQLException {
        return conn.getClientInfo(a0);
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return conn.getClientInfo();
    }

    @Override
    public java.sql.Array createArrayOf(String a0, Object[] a1) throws java.sql.SQLException {
        return conn.createArrayOf(a0, a1);
    }

    @Override
    public java.sql.Struct createStruct(String a0, Object[] a1) throws java.sql.SQLException {
        return conn.createStruct(a0, a1);
    }

    @Override
    public void setSchema(String a0) throws java.sql.SQLException {
        conn.setSchema(a0);
    }

    @Override
    public String getSchema() throws java.sql.SQLException {
        return conn.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        conn.abort(a0);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        conn.setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return conn.getNetworkTimeout();
    }
}
