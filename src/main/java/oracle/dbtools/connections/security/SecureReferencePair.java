package oracle.dbtools.connections.security;

import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.connections.StringReferencePair;

/**
 * A reference pair whose value is the cipher text of a secret; it is stored as that text.
 *
 * @param <T> the type of the secret once decrypted
 */
public class SecureReferencePair<T> extends ReferencePair<String> {

    private final String cipherText;

    /**
     * Instances come only from convertToSecureReference, which carries the stored text over
     * unchanged.
     */
    SecureReferencePair(String key, String cipherText) {
        super(key);
        this.cipherText = cipherText;
    }

    /**
     * @return the stored pair taken as cipher text
     */
    public static SecureReferencePair convertToSecureReference(StringReferencePair pair) {
        // Key and value are copied as they are; nothing is encrypted here, so the pair's value
        // must already be cipher text.
        return new SecureReferencePair<>(pair.getKey(), pair.getValue());
    }

    @Override
    public String getValue() {
        return cipherText;
    }

    @Override
    public String toString() {
        // Printing the pair gives the same cipher text as getValue.
        return cipherText;
    }
}
