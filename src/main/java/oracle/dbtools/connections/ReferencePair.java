package oracle.dbtools.connections;

/**
 * One key/value entry of a {@link ConnectionReference}.
 *
 * @param <T> the value type
 */
public abstract class ReferencePair<T> {

    private final String key;

    protected ReferencePair(String key) {
        this.key = key;
    }

    /**
     * A later pair with the same key replaces this one in a reference.
     */
    public String getKey() {
        return key;
    }

    public abstract T getValue();
}
