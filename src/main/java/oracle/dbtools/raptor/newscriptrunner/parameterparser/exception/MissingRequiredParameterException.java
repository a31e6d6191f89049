/*
 * Checked exception with four constructors, covering no arguments, a cause, a message, or a
 * message together with a cause.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class MissingRequiredParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public MissingRequiredParameterException() {
		super();
	}

    /**
     * This form takes only an Exception as the cause; the message-and-cause form below accepts any
     * Throwable.
     */
    public MissingRequiredParameterException(Exception e) {
		super(e);
	}
    
    public MissingRequiredParameterException(String message) {
		super(message);
	}
    
    public MissingRequiredParameterException(String message, Throwable e) {
		super(message, e);
	}
}
