package oracle.dbtools.common.util;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files {
    private Files() {
    }

    /**
     * Creates the folder and its missing parents.
     *
     * @return the folder
     * @throws IOException when the folder cannot be created
     */
    public static Path mkdirs(Path folder) throws IOException {
        // Returns without change when the folder exists already, but fails when a file that is not
        // a folder stands at the path.
        return java.nio.file.Files.createDirectories(folder);
    }
}
