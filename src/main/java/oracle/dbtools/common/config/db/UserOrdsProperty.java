package oracle.dbtools.common.config.db;

/**
 * A setting stored in the database for the user's schema.
 */
public final class UserOrdsProperty {
    private final String key;
    private final String value;

    /**
     * Made from one row of USER_ORDS_PROPERTIES. The value is null for a SQL NULL.
     */
    UserOrdsProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
