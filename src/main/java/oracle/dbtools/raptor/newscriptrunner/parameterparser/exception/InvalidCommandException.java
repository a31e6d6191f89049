/*
 * Checked exception that takes no arguments or a single message string.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class InvalidCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidCommandException() {
		super();
	}

	public InvalidCommandException(String message) {
		super(message);
	}
}
