package oracle.dbtools.rest.requests;

/**
 * Makes the parsers that turn a request into the bind values of a handler.
 */
public interface RequestParameters {
    /**
     * The builder from which a parser for a request is made.
     */
    RequestParametersParser.Builder requestParser();
}
