/*
 * String constants for connection settings. Nine of the values are attribute keys such as "user",
 * "password", "hostname", "port" and "serviceName", and one is a connection type name.
 */
package oracle.dbtools.connections;

/**
 * interface for connections.jar constants
 */
public interface ConnectionConstants {
	
	public static final String USERNAME_CLASS_REFTYPE = "user"; //$NON-NLS-1$
	public static final String PASSWORD_CLASS_REFTYPE = "password"; //$NON-NLS-1$
	public static final String HOSTNAME_CLASS_REFTYPE = "hostname"; //$NON-NLS-1$
	public static final String PORT_CLASS_REFTYPE = "port"; //$NON-NLS-1$
	public static final String SUBTYPE_CLASS_REFTYPE = "subtype"; //$NON-NLS-1$
	public static final String CUSTOM_URL_CLASS_REFTYPE = "customUrl"; //$NON-NLS-1$
	public static final String ROLE_CLASS_REFTYPE = "role"; //$NON-NLS-1$
	public static final String SID_CLASS_REFTYPE = "sid"; //$NON-NLS-1$
	public static final String SERVICENAME_CLASS_REFTYPE = "serviceName"; //$NON-NLS-1$
	/**
	 * Unlike the nine constants above, this one has no CLASS_REFTYPE suffix, and its value is a
	 * type name rather than an attribute key.
	 */
	public static final String NAVIGATOR_CONNECTION_TYPE = "RaptorConnectionType"; //$NON-NLS-1$
	
}
