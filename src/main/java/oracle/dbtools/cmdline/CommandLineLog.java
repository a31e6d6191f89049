package oracle.dbtools.cmdline;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log of a command-line command: what the user must see goes to standard
 * output (info) or standard error (warning, severe); the details (fine,
 * finest) go to {@code java.util.logging}. The container also offers it as
 * {@code @Named("commandlinelog") Log}.
 */
public class CommandLineLog implements Log {
    private static final Logger DETAILS = Logger.getLogger(CommandLineLog.class.getName());

    @Override
    public void finest(String message) {
        DETAILS.finest(message);
    }

    @Override
    public void fine(String message) {
        DETAILS.fine(message);
    }

    @Override
    public void info(String message) {
        System.out.println(message);
    }

    @Override
    public void warning(String message) {
        System.err.println(message);
    }

    @Override
    public void severe(String message) {
        System.err.println(message);
    }

    @Override
    public void severe(Throwable error) {
        // A throwable without a message, such as a bare NullPointerException, prints toString()
        // instead, so standard error always gets its class name rather than "null".
        System.err.println(error.getLocalizedMessage() == null ? error.toString() : error.getLocalizedMessage());
        // The stack trace goes only to java.util.logging at FINE, so the user sees one line unless
        // that level is switched on.
        DETAILS.log(Level.FINE, error.toString(), error);
    }
}
