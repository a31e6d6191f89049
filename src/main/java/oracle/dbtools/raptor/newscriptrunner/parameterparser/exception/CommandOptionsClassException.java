/*
 * Checked exception that can carry a cause alone or a message with a cause, and must be caught or
 * declared.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class CommandOptionsClassException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandOptionsClassException() {
		super();
	}

	public CommandOptionsClassException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandOptionsClassException(Throwable cause) {
		super(cause);
	}
}
