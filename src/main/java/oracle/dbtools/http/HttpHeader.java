package oracle.dbtools.http;

/**
 * HTTP header names.
 */
public enum HttpHeader {
    /**
     * The name keeps its mixed case as sent.
     */
    ETAG("ETag");

    private final String text;

    HttpHeader(String text) {
        this.text = text;
    }

    /** @return the header's name as written in a message */
    public String text() {
        return text;
    }
}
