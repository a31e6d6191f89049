package oracle.dbtools.jdbc.configurators;

/**
 * Constants of Oracle connection types, shared by the {@link ConnectionTypeConfigurator}s.
 */
public interface OracleConnectionConstants {
}
