/*
 * Stand-in for oracle.soda.OracleDatabaseAdmin: the collection names of a SODA database, in name order.
 */
package oracle.soda;

import java.util.List;

/**
 * Only the collection-name lookups here; the real interface also creates collections.
 */
public interface OracleDatabaseAdmin {

    List<String> getCollectionNames() throws OracleException;

    List<String> getCollectionNames(int limit) throws OracleException;

    List<String> getCollectionNames(int limit, int skip) throws OracleException;
}
