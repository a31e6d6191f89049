/*
 * Swaps AdvancedConnectionResolver in for the default resolver while keeping
 * DefaultConnectionSupport's lock manager and feature registry.
 */
package oracle.dbtools.db;

public class AdvancedConnectionSupport extends DefaultConnectionSupport {
	
	private final ConnectionResolverImplementation advancedResolver
		= new AdvancedConnectionResolver();

    @Override
    protected ConnectionResolverImplementation connectionResolver() {
        return advancedResolver;
    }
}
