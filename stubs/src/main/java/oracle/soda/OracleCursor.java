/*
 * Stand-in for oracle.soda.OracleCursor: the documents an operation found.
 */
package oracle.soda;

import java.io.Closeable;

public interface OracleCursor extends Closeable {

    boolean hasNext() throws OracleException;

    OracleDocument next() throws OracleException;
}
