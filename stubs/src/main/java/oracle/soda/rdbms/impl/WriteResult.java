/*
 * Stand-in for oracle.soda.rdbms.impl.WriteResult: how many documents a write changed and looked at.
 */
package oracle.soda.rdbms.impl;

public class WriteResult {

    private final long successful;
    private final long processed;

    WriteResult(long successful, long processed) {
        this.successful = successful;
        this.processed = processed;
    }

    public long getSuccessfulCount() {
        return successful;
    }

    public long getProcessedCount() {
        return processed;
    }
}
