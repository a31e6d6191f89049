/*
 * Adapts Log onto one java.util.logging Logger, with each level method forwarding to the logger
 * method of the same level.
 */
package oracle.dbtools.entrypoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The program's {@link Log}, written through {@code java.util.logging}.
 */
final class LoggerLog implements Log {
    private final Logger logger;

    LoggerLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void finest(String message) {
        logger.finest(message);
    }

    @Override
    public void fine(String message) {
        logger.fine(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warning(String message) {
        logger.warning(message);
    }

    @Override
    public void severe(String message) {
        logger.severe(message);
    }

    @Override
    public void severe(Throwable error) {
        // String.valueOf turns a null error message into the text "null". The throwable itself is
        // attached so that handlers can print its stack trace.
        logger.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
    }
}
