package oracle.dbtools.raptor.utils;

/**
 * The registry of database features in effect; installed through {@code oracle.dbtools.db.ConnectionSupport}.
 */
public class DatabaseFeatureRegistry {

    /** The registry used when none is installed */
    public static final DatabaseFeatureRegistry DEFAULT_REGISTRY = new DatabaseFeatureRegistry();

    private static DatabaseFeatureRegistry sRegistry = DEFAULT_REGISTRY;

    public static void setFeatureRegistry(DatabaseFeatureRegistry registry) {
        // Passing null restores the default registry, so sRegistry is never null.
        sRegistry = (registry == null) ? DEFAULT_REGISTRY : registry;
    }
}
