/*
 * Stand-in for oracle.soda.OracleCollection: a SODA collection.
 */
package oracle.soda;

import java.util.Iterator;

public interface OracleCollection {

    OracleCollectionAdmin admin();

    OracleOperationBuilder find();

    void insert(OracleDocument doc) throws OracleException;

    void insert(Iterator<OracleDocument> docs) throws OracleException;

    /** Inserts; returns the document's header (key, version). */
    OracleDocument insertAndGet(OracleDocument doc) throws OracleException;

    /** Inserts, or replaces the document with the same key. */
    OracleDocument saveAndGet(OracleDocument doc) throws OracleException;
}
