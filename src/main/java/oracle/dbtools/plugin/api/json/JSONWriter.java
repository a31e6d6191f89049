package oracle.dbtools.plugin.api.json;

import java.io.Reader;

/**
 * Writes a JSON text one token at a time. Commas and colons are placed by the writer.
 */
public interface JSONWriter {
    /**
     * Each start call must be matched by its end call, in nesting order.
     */
    JSONWriter startObject();

    JSONWriter endObject();

    JSONWriter startArray();

    JSONWriter endArray();

    /**
     * Must be followed by exactly one value or one start call.
     */
    JSONWriter propertyName(String name);

    /** {@code propertyName(name)} followed by {@code value(value)}. */
    JSONWriter property(String name, CharSequence value);

    JSONWriter value(CharSequence value);

    JSONWriter value(Number value);

    JSONWriter value(Boolean value);

    /** Writes the characters of the reader as one JSON string. */
    JSONWriter value(Reader value);

    JSONWriter nullValue();

    /**
     * @param graft when true, the braces of the next object started are left out, so that its members join the
     *              object that is open
     */
    JSONWriter graftChildren(boolean graft);

    /**
     * Pushes text held by the writer through to its target.
     */
    void flush();
}
