/*
 * Receives ConnectionDetails to add and names to remove; DEFAULT ignores additions and always
 * reports a removal as not done.
 */
package oracle.dbtools.db;

public interface ConnectionStoreBridge {
	ConnectionStoreBridge DEFAULT = new ConnectionStoreBridge() {
		@Override public void addConnection(ConnectionDetails cd) { }
		@Override public boolean removeConnection(String name) { return false; }
	};
	
	void addConnection(ConnectionDetails cd);
	boolean removeConnection(String name);
	
}
