package oracle.dbtools.entrypoint;

import java.io.Console;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;

/**
 * What the program knows about the process it runs in: its terminal, its
 * working folder, its system properties and the jar it was started from.
 */
public final class SystemState {
    /**
     * One instance serves the whole process; each call reads System again, so nothing here is
     * cached.
     */
    private static final SystemState INSTANCE = new SystemState();

    private SystemState() {
    }

    public static SystemState getInstance() {
        return INSTANCE;
    }

    /**
     * @return the terminal, or null when the program runs without one
     */
    public Console console() {
        return System.console();
    }

    /**
     * @return the path, resolved against the working folder when relative
     */
    public Path getPath(String path) {
        // A relative path is taken against user.dir, e.g. "conf" in /srv gives /srv/conf; an
        // absolute path is returned as given.
        return Paths.get(System.getProperty("user.dir")).resolve(path);
    }

    /**
     * @return the system property, or null
     */
    public String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * @return the jar (or class folder) the program's classes were loaded
     *         from, or null when it is not known
     */
    public Path codeSource() {
        CodeSource source = SystemState.class.getProtectionDomain().getCodeSource();
        try {
            // toURI, not getPath, so escapes such as %20 become real path characters; a location
            // that is not a valid URI gives null.
            return source == null ? null : Paths.get(source.getLocation().toURI());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
