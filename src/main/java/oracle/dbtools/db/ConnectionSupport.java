/*
 * Installs a matching set of resolver, lock manager and feature registry as the process-wide
 * defaults. A subclass supplies the three through the abstract getters, and install pushes each
 * into its static holder before running the installImpl hook.
 */
package oracle.dbtools.db;

import oracle.dbtools.raptor.utils.DatabaseFeatureRegistry;

public abstract class ConnectionSupport {
	
	static final String DEBUG_SUPPORT_PROPERTY = "dbtools.connection_support_debug";
	
	/**
	 * Read once when the class loads; true only if the system property is set to "true", ignoring
	 * case.
	 */
	public static final boolean DEBUG = Boolean.getBoolean( DEBUG_SUPPORT_PROPERTY);
	
	public static void setConnectionSupportImplementation (ConnectionSupport support) {
		// A null argument is ignored, leaving whatever was installed before in place.
		if( support!=null)
			support.install();
	}	
	
	protected abstract LockManager lockManager();
	
	protected abstract ConnectionResolverImplementation connectionResolver();
	
	protected abstract DatabaseFeatureRegistry featureRegistry();
	
	private void install() throws IllegalStateException {
		   // The getters are called at install time, so the objects they return then are the ones
		   // published; installImpl runs last, after all three are in place.
		   ConnectionResolver.setConnectionResolver( connectionResolver());
		   LockManager.setLockManager( lockManager());
		   DatabaseFeatureRegistry.setFeatureRegistry( featureRegistry());
		   installImpl();
	}
	
	protected void installImpl() throws IllegalStateException {
	}
}
