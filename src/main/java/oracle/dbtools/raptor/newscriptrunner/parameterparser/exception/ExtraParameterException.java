/*
 * Checked exception holding only an optional message; it has no cause constructor.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class ExtraParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExtraParameterException() {
		super();
	}

	public ExtraParameterException(String message) {
		super(message);
	}
}
