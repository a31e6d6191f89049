/*
 * Checked exception that can carry a message, a cause, both, or neither, and must be caught or
 * declared by callers.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class ParameterFailedValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterFailedValidationException() {
		super();
	}

    /**
     * This form accepts only an Exception as the cause; the two-argument form takes any Throwable.
     */
    public ParameterFailedValidationException(Exception e) {
		super(e);
	}
    
    public ParameterFailedValidationException(String message) {
		super(message);
	}
    
    public ParameterFailedValidationException(String message, Throwable e) {
		super(message, e);
	}
}
