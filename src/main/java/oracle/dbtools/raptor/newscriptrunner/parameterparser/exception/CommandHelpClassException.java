/*
 * Checked exception that can wrap a cause, with or without a message, so callers must catch or
 * declare it.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class CommandHelpClassException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandHelpClassException() {
		super();
	}

	public CommandHelpClassException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandHelpClassException(Throwable cause) {
		super(cause);
	}
}
