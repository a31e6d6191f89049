package oracle.dbtools.connections;

/**
 * A reference pair holding a plain string value.
 */
public class StringReferencePair extends ReferencePair<String> {

    private final String value;

    /**
     * The value may be null, as for a secret stored without encryption.
     */
    public StringReferencePair(String key, String value) {
        super(key);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
