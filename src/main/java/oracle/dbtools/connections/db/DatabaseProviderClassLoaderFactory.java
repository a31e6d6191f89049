package oracle.dbtools.connections.db;

/**
 * Finds the class loader that holds a JDBC driver class.
 */
public interface DatabaseProviderClassLoaderFactory {

    /**
     * @return the class loader of the driver class, or null when this factory does not know it
     */
    ClassLoader getClassLoader(String driverClass);
}
