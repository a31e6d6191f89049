/*
 * Stand-in for oracle.soda.OracleCollectionAdmin.
 */
package oracle.soda;

public interface OracleCollectionAdmin {

    void createIndex(OracleDocument spec) throws OracleException;

    void drop() throws OracleException;

    void dropIndex(String name) throws OracleException;

    OracleDocument getMetadata() throws OracleException;

    String getName();

    boolean isReadOnly();

    String getDBObjectName();
}
