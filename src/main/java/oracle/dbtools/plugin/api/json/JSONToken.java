package oracle.dbtools.plugin.api.json;

/**
 * One token of a JSON text.
 */
public interface JSONToken {
    /**
     * Only STRING, NUMBER, BOOLEAN and NULL tokens carry a value().
     */
    enum Type {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, STRING, NUMBER, BOOLEAN, NULL
    }

    Type type();

    /** @return the name of a {@link Type#PROPERTY_NAME} token */
    String propertyName();

    /** @return the value of a scalar token: String, BigDecimal, Boolean or null */
    Object value();
}
