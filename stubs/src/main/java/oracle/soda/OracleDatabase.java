/*
 * Stand-in for oracle.soda.OracleDatabase: a SODA database (the collections of one schema).
 */
package oracle.soda;

/**
 * Declares no methods, unlike the real interface, which opens collections and gives admin().
 */
public interface OracleDatabase {
}
