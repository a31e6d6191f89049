package oracle.dbtools.rest.script;

/**
 * The services that running SQL from a servlet depends on; the servlets that take it use none of its members yet.
 */
public class SQLDependencies {
}
