/*
 * Contract for a procedure that takes string arguments and returns a string.
 */
package oracle.dbtools.lsp;

@FunctionalInterface
public interface RemoteProcedure {
	public abstract String run(String[] args);
}
