package oracle.dbtools.raptor.datatypes;

/**
 * A value and the name it goes by.
 */
public final class NamedValue<T> {
    private final String name;
    private final T value;

    /**
     * Name and value are kept as given, and either may be null.
     */
    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
