package oracle.dbtools.jdbc.configurators;

import java.util.Properties;

import oracle.dbtools.connections.ConnectionConstants;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * A data source configurator interface used to configure connection types.  The configuration of a connection is split between 
 * {@link #configure(DataSourceBuilder)} specifying a datasource specific aspect of the configuration (like the URL),
 * and {@link #connectionURL()} which exposes the JDBC URL directly.
 */
public interface ConnectionTypeConfigurator extends DataSourceConfigurator, OracleConnectionConstants, ConnectionConstants {
	
	/**
	 * An optional JDBC URL exposed by this configuration to remain compatible with
	 * APIs that directly use the URL to establish a connection.
	 * 
	 * @return an optional JDBC URL for this connection when we are not able to use a data source
	 * directly.
	 */
	String connectionURL();
	
	/**
	 * Builder instance used to instantiate instances of this DataSourceConfigurator.  Typically
	 * used in combination with a {@link #properties(Properties)} configuration property.
	 *
	 * @param <T> the subtype of the ConnectionTypeConfigurator to create
	 */
	interface ConnectionTypeBuilder<T extends ConnectionTypeConfigurator> {
		//Returns the builder for the chaining of commands
		ConnectionTypeBuilder<T> properties(Properties prop);
		/**
		 * Returns the base interface rather than T, so callers who need the concrete subtype must
		 * cast the result.
		 */
		ConnectionTypeConfigurator build() throws ConfigurationException;
		
	}
	

}
