/*
 * Supplies the baseline set for ConnectionSupport: a no-op lock manager, a new
 * DefaultConnectionResolver and the default feature registry. Each instance creates its own
 * resolver, and AdvancedConnectionSupport extends this class to replace only the resolver.
 */
package oracle.dbtools.db;

import oracle.dbtools.raptor.utils.DatabaseFeatureRegistry;

class DefaultConnectionSupport extends ConnectionSupport {

	private final LockManager locker = LockManager.NOOP_LOCK_MANAGER;
	private final ConnectionResolverImplementation resolver = new DefaultConnectionResolver();
	private final DatabaseFeatureRegistry featureRegistry = DatabaseFeatureRegistry.DEFAULT_REGISTRY;
	
	@Override
	protected LockManager lockManager() {
		return locker;
	}

	@Override
	protected ConnectionResolverImplementation connectionResolver() {
		return resolver;
	}

	@Override
	protected DatabaseFeatureRegistry featureRegistry() {
		return featureRegistry;
	}

}
