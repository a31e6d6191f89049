package oracle.dbtools.plugin.api.json;

/**
 * Reads a JSON text as a sequence of tokens.
 */
public interface JSONReader extends AutoCloseable {
    /**
     * False once the last token of the text has been returned.
     */
    boolean hasNext();

    /**
     * @throws IllegalStateException when the text is not valid JSON
     */
    JSONToken next();

    @Override
    void close();
}
