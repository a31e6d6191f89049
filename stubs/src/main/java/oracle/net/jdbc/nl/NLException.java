/*
 * Stand-in for Oracle Net's parameter file error (oracle.net.jdbc.nl.NLException).
 */
package oracle.net.jdbc.nl;

public class NLException extends Exception {

    public NLException(String message) {
        super(message);
    }
}
