/*
 * Stand-in for oracle.soda.OracleDocument: a document of a SODA collection, with its key.
 */
package oracle.soda;

/**
 * Only key and content here; the real interface also gives version and timestamps.
 */
public interface OracleDocument {

    String getKey();

    String getContentAsString() throws OracleException;
}
