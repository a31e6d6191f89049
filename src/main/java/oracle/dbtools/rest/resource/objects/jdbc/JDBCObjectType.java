package oracle.dbtools.rest.resource.objects.jdbc;

/**
 * The kinds of database object that can be enabled for AutoREST (the values of
 * {@code user_ords_enabled_objects.type}).
 */
public enum JDBCObjectType {
    /**
     * Read with valueOf from the dictionary's type column, so these names must match its values
     * exactly.
     */
    TABLE, VIEW, MVIEW, PROCEDURE, FUNCTION, PACKAGE
}
