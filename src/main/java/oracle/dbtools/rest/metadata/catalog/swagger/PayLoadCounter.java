package oracle.dbtools.rest.metadata.catalog.swagger;

/**
 * Numbers the payloads of a module, so that each gets a name of its own.
 */
public class PayLoadCounter {
    /**
     * Starts at 1; the first payload's name has no number suffix.
     */
    public Integer payloadId = 1;

    public void increment() {
        payloadId = payloadId + 1;
    }
}
