package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Reader;

import oracle.dbtools.common.util.StreamCopy;

/**
 * The value of an inline JSON column: JSON text that is written into the item as JSON, not as a string.
 */
public final class InlineJSONValue {
    private final String text;

    /**
     * @param name the property the value is written under
     */
    public InlineJSONValue(String name, Object value) {
        String text = null;
        try {
            // A Reader is read to its end and cannot be read again. A read failure, like any value
            // that is not text, leaves text null and the value unsupported.
            text = value instanceof Reader ? StreamCopy.string((Reader) value)
                    : value instanceof CharSequence ? value.toString() : null;
        } catch (IOException e) {
            text = null;
        }
        this.text = text;
    }

    /** @return whether the value is text */
    public boolean isSupportedValue() {
        return text != null;
    }

    /** @return the JSON text */
    public String text() {
        return text;
    }
}
