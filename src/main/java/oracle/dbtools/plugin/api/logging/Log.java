package oracle.dbtools.plugin.api.logging;

/**
 * The log that plug-ins write to.
 */
public interface Log {
    /**
     * Levels run from finest, the most detailed, to severe.
     */
    void finest(String message);

    void fine(String message);

    void info(String message);

    void warning(String message);

    void severe(String message);

    void severe(Throwable error);
}
