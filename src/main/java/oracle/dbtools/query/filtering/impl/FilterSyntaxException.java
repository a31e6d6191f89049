package oracle.dbtools.query.filtering.impl;

/**
 * A filter ({@code q} parameter) that is not a valid filter object.
 */
public class FilterSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the text already taken from RestServicesMessages.
     */
    public FilterSyntaxException(String message) {
        super(message);
    }
}
