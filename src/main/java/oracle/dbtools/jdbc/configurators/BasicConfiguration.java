/*
 * Turns Oracle connection settings into a JDBC URL and applies that URL to a data source builder.
 * Builder collects a host, port, SID or service name, driver type and an optional custom URL,
 * either one by one or from Properties, and build either keeps the custom URL as is or derives one
 * through the static constructURL. The resulting object holds only the URL, and configure passes
 * it on.
 */
package oracle.dbtools.jdbc.configurators;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.connections.db.DBAdapterBundle;
import oracle.dbtools.jdbc.DataSourceBuilder;

public class BasicConfiguration implements ConnectionTypeConfigurator {
	private static final String  ORACLE_THIN_JDBC_PREFIX = "jdbc:oracle:thin:@";
	private static final String  ORACLE_OCI_JDBC_PREFIX = "jdbc:oracle:oci:@";
	
	public static final class Builder implements ConnectionTypeBuilder<BasicConfiguration> {
		/**
		 * Defaults used when neither the setters nor the properties give a value.
		 */
		private String hostname = "localhost";
		private String port = "1521";
		private String sid;
		private String servicename;
		private String driverType = "thin";
		private String customURL;
		
		private Builder() {
		}
		
		public Builder hostname(String hostname) {
			this.hostname = hostname;
			return this;
		}
		
		public Builder port(String port) {
			this.port = port;
			return this;
		}
		
		public Builder sid(String sid) {
			// A non-null SID clears the service name, and a non-null service name clears the SID,
			// so the last non-null one set wins; passing null clears only its own field, which is
			// what stops the two setters from calling each other without end.
			if (sid!=null) {
				servicename(null);
			}
			this.sid = sid;
			return this;
		}
		
		public Builder servicename(String servicename) {
			if (servicename!=null) {
				sid(null);
			}
			this.servicename = servicename;
			return this;
		}
		
		public Builder driverType(String driverType) {
			// Accepts oci8 as another name for oci, so constructURL only has to handle thin and
			// oci.
			this.driverType = "oci8".equals(driverType) ? "oci" : driverType;
			return this;
		}
		
		public Builder customURL(String url) {
			this.customURL = url;
			return this;
		}
		
		/**
		 * This processes the properties as far as what makes sense for a basic configuration.
		 * The customUrl property holds a custom JDBC URL. If that is set then it is used as is.
		 * Otherwise the hostname, port, sid/servicename and driver type constitute the basic
		 * configuration. Note if both sid and servicename are set then servicename is the one that is in
		 * effect.
		 */
		@Override
		public Builder properties(Properties properties) {
			String curl = properties.getProperty("customUrl");
			// Unlike the static constructURL(Properties), an empty customUrl counts as absent here
			// and falls through to the other keys.
			if (ModelUtil.hasLength(curl)) {
				customURL(curl);
			} else {
				hostname(properties.getProperty("hostname", hostname));
				port(properties.getProperty("port", port));
				// A missing sid or serviceName key still overwrites any value set earlier with
				// null.
				sid(properties.getProperty("sid"));
				servicename(properties.getProperty("serviceName"));
				driverType(properties.getProperty("oraDriverType", driverType));
			}
			return this;
		}
		
		@Override
		public BasicConfiguration build() throws ConfigurationException {
			// A custom URL skips the SID and service name check, so it builds even when neither is
			// set.
			return customURL!=null ? new BasicConfiguration(customURL) : 
				new BasicConfiguration(constructURL(driverType, hostname, port, sid, servicename));
		}
	}
	
	public static String constructURL(Properties props) throws ConfigurationException {
		String url = props.getProperty("customUrl");
		
		// Only a null customUrl triggers construction; an empty string is returned as the URL.
		if (url==null) {
			url = constructURL(props.getProperty("oraDriverType", "thin"),
					props.getProperty("hostname", "localhost"),
					props.getProperty("port", "1521"),
					props.getProperty("sid"),
					props.getProperty("serviceName"));
		}
		
		return url;
	}
	
	public static String constructURL(String driverType, String hostname, String port, String sid, String servicename) throws ConfigurationException {
        StringBuilder url = new StringBuilder();
        
        if (sid==null && servicename==null) {
        		throw new ConfigurationException(DBAdapterBundle.get("ERROR_SID_SERVICE_NAME"));
        }
        
        // A driver type other than thin or oci, including an oci8 passed directly here, yields an
        // empty string without an error.
        if ("thin".equals(driverType)) {
            url.append(ORACLE_THIN_JDBC_PREFIX);

            if (sid!=null) {                
                url.append(hostname).append(":").append(port).append(":").append(sid);
            } else if (servicename!=null) {        	
                url.append("//").append(hostname).append(":").append(port).append("/").append(servicename);
            }            
        } else if ("oci".equals(driverType)) {
            url.append(ORACLE_OCI_JDBC_PREFIX);
        
            // Example for the OCI driver:
            // jdbc:oracle:oci:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=ORCL))).
            url.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
            url.append(hostname);
            url.append(")(PORT=");
            url.append(port);
            url.append("))(CONNECT_DATA=("); //$NON-NLS-1$
            if (sid!=null) {
                url.append("SID=").append(sid);
            } else if (servicename!=null) {
                url.append("SERVICE_NAME=").append(servicename);
            }
            // close SID/SERVICE_NAME, CONNECT_DATA and DESCRIPTION
            url.append(")))");
        }
        return url.toString();
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Builder builder(Properties props) {
		return new Builder().properties(props);
	}
	
	/**
	 * The only state; every instance is fixed to one URL at construction.
	 */
	private final transient String url;
	
	/**
	 * Constructs a new {@link BasicConfiguration} instance using the 
	 * specified URL.
	 * @param url
	 */
	private BasicConfiguration(String url) {
		this.url = url;
	}
	
	public String url() {
		return url;
	}

	@Override
	public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
		// Sets only the URL; credentials and other options come from separate configurators.
		dataSourceBuilder.url(url);
	}

	@Override
	public String connectionURL() {
		return this.url;
	}
	
}
