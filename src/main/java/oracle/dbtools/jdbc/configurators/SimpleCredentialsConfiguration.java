/*
 * Applies a user name, password and optional role to a data source builder. Builder collects the
 * three values, one by one or from Properties, and build freezes them into an immutable instance.
 * configure validates the pair first and then passes on only the values that are non-empty.
 */
package oracle.dbtools.jdbc.configurators;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.connections.ConnectionConstants;
import oracle.dbtools.connections.db.DBAdapterBundle;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * A simple credentials manager used to set the standard credentials on a data source.
 * 
 * Only the parameters that have a value are applied to the {@link DataSourceBuilder}.
 */
public final class SimpleCredentialsConfiguration implements DataSourceConfigurator, ConnectionConstants {

    /**
     * Builder for instances of the {@link SimpleCredentialsConfiguration} parameters.
     */
	public static final class Builder {		
        private String username;
        private String password;
        private String role;
       
        private Builder() {
        }
        
        
        public Builder user(String user) {
        	this.username = user;
        	return this;
        }
        
        public Builder password(String password) {
        	this.password = password;
        	return this;
        }
        
        public Builder role(String role) {
        	this.role = role;
        	return this;
        }
        
        /**
         * Missing keys set the matching value to null, overwriting anything set earlier on this
         * builder.
         */
        public Builder properties(Properties props) {
            user(props.getProperty("user"));
            password(props.getProperty("password"));
            role(props.getProperty("role"));
            return this;
        }

        
        public SimpleCredentialsConfiguration build() {
        		return new SimpleCredentialsConfiguration(username, password, role);
        }
    }
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Builder builder(Properties props) {
		return new Builder().properties(props);
	}
		
    private final String username;
    private final String password;
    private final String role;
    
    private SimpleCredentialsConfiguration(String username, String password, String role) {
    		this.username = username;
    		this.password = password;
    		this.role = role;
    }

    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        
    	//If a person has just set the username, don't try to connect to the database.
        if(ModelUtil.hasLength(username) && !ModelUtil.hasLength(password)) {
            throw new SQLException(DBAdapterBundle.get("ERROR_MISSING_PASS"), "");
        }
        
        // ModelUtil.hasLength treats null and empty alike, so an empty user name is simply not
        // set.
        if(ModelUtil.hasLength(username)) {
            dataSourceBuilder.user(username);
        }
        
        if(ModelUtil.hasLength(password)) {
            dataSourceBuilder.password(password);
        }

        if(ModelUtil.hasLength(role)) {
            // The role travels as the internal_logon connection property rather than as a data
            // source setting.
            Properties props = new Properties();
            props.setProperty("internal_logon", role);
            dataSourceBuilder.connectionProperties(props);
        }
    }
}
