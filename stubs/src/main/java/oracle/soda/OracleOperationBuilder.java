/*
 * Stand-in for oracle.soda.OracleOperationBuilder: chooses documents of a collection (keys, QBE filter, skip,
 * limit, start key) and runs a read or write on them.
 */
package oracle.soda;

import java.util.Set;

public interface OracleOperationBuilder {

    OracleOperationBuilder key(String key);

    OracleOperationBuilder keys(Set<String> keys);

    OracleOperationBuilder filter(OracleDocument filter) throws OracleException;

    OracleOperationBuilder skip(long skip);

    OracleOperationBuilder limit(int limit);

    /** Documents after (ascending) or before the key, the key itself when inclusive. */
    OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive);

    OracleOperationBuilder headerOnly();

    OracleOperationBuilder hint(String hint);

    OracleOperationBuilder lock();

    OracleCursor getCursor() throws OracleException;

    OracleDocument getOne() throws OracleException;

    long count() throws OracleException;

    int remove() throws OracleException;

    OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException;

    boolean mergeOne(OracleDocument patch) throws OracleException;
}
