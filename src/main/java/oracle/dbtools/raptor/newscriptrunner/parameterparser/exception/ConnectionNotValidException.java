/*
 * Checked exception with an optional message and no way to attach a cause.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class ConnectionNotValidException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionNotValidException() {
		super();
	}

	public ConnectionNotValidException(String message) {
		super(message);
	}
}
