/*
 * Abstracts where connection data is read from and written to, with static factories for a
 * filesystem path or a class-path resource. ROOT_KEY names the environment entry holding the
 * relative root URI.
 */
package oracle.dbtools.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;

/**
 * Simple interface for storage location.
 */
public interface Location {

    /* Environment key for the location's relative root */
    static final String ROOT_KEY = "Location.Root"; //$NON-NLS-1$

    boolean exists();
    
    InputStream getInputStream() throws IOException;
    
    OutputStream getOutputStream() throws IOException;
    
    /**
     * Both implementations return null when no root can be worked out.
     */
    URI getRelativeRoot();
    
    static Location createFileLocation(Path f) {
        return FileLocation.createFileLocation(f);
    }

    static Location createInternalLocation(String path, ClassLoader cl) {
        return InternalLocation.createInternalLocation(path, cl);
    }

}
