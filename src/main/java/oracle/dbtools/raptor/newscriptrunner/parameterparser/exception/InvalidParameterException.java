/*
 * A checked exception that carries only a message, for a parameter that is not valid.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
