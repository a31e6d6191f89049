package oracle.dbtools.crest.util;

import java.util.UUID;

/**
 * A globally unique identifier: 32 hexadecimal digits of a random UUID.
 */
public final class GUID {
    /**
     * Dashes removed and letters uppercased, so the 36-character UUID text becomes 32 hex digits.
     */
    private final String value = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    @Override
    public String toString() {
        return value;
    }
}
