/*
 * Checked exception for a failed installation step, carrying either a text or the underlying
 * cause.
 */
package oracle.dbtools.common.install;

/**
 * An installation step failed.
 */
public class InstallerException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(Throwable cause) {
        super(cause);
    }
}
