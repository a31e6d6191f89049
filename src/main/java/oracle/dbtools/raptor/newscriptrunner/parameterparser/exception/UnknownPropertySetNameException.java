/*
 * Checked exception with no arguments or a message, offering no cause constructor.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class UnknownPropertySetNameException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownPropertySetNameException() {
		super();
	}

	public UnknownPropertySetNameException(String message) {
		super(message);
	}
}
