/*
 * Stand-in for oracle.soda.rdbms.impl.OracleCursorImpl: iterates the documents an operation found.
 */
package oracle.soda.rdbms.impl;

import java.util.List;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;

public class OracleCursorImpl implements OracleCursor {

    private final List<OracleDocument> docs;
    private int pos;
    private int end;

    OracleCursorImpl(List<OracleDocument> docs) {
        this.docs = docs;
        this.end = docs.size();
    }

    public void skipRows(long n) {
        pos = (int) Math.min(end, pos + n);
    }

    public void setLimit(int limit) {
        end = (int) Math.min(docs.size(), (long) pos + limit);
    }

    @Override
    public boolean hasNext() {
        return pos < end;
    }

    @Override
    public OracleDocument next() {
        return pos < end ? docs.get(pos++) : null;
    }

    @Override
    public void close() {
        pos = end;
    }
}
