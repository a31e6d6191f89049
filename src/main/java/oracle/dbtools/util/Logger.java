/*
 * Static shortcuts that log a message, and optionally a throwable, at SEVERE or WARNING through
 * java.util.logging. On each call they look up the logger named after the given class and record
 * that class as the source.
 */
package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Static logging shortcuts over java.util.logging, one logger per calling class.
 */
public final class Logger {

    private Logger() {
    }

    public static void severe(Class<?> cls, Throwable t) {
        // The throwable's own message becomes the log text, so it may be null.
        log(cls, Level.SEVERE, t.getMessage(), t);
    }

    public static void severe(Class<?> cls, String message) {
        log(cls, Level.SEVERE, message, null);
    }

    public static void severe(Class<?> cls, String message, Throwable t) {
        log(cls, Level.SEVERE, message, t);
    }

    public static void warn(Class<?> cls, Throwable t) {
        log(cls, Level.WARNING, t.getMessage(), t);
    }

    public static void warn(Class<?> cls, String message) {
        log(cls, Level.WARNING, message, null);
    }

    private static void log(Class<?> cls, Level level, String message, Throwable t) {
        java.util.logging.Logger.getLogger(cls.getName()).logp(level, cls.getName(), null, message, t);
    }
}
