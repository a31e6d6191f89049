/*
 * Exposes a class-path resource as a read-only Location. The resource is looked up through a class
 * loader each time it is needed. Reads open the resource URL, writes always fail, and the relative
 * root is worked out from that URL.
 */
package oracle.dbtools.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Simple InternalLocation the wraps a resource {@link InputStream} to implemented {@link Location}.
 */
final class InternalLocation implements Location {

    static Location createInternalLocation(String path, ClassLoader cl) {
        return new InternalLocation(path, cl);
    }

    private final ClassLoader loader;
    private final String path;

    private InternalLocation(String path, ClassLoader cl) {
        this.path = path;
        // A null loader falls back to the thread context loader, taken once here at construction.
        this.loader = (cl == null) ? Thread.currentThread().getContextClassLoader() : cl;
    }
    
    private URL findResource() throws IOException {
        return loader.getResource(path);
    }

    @Override
    public boolean exists() {
        return loader.getResource(path) != null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
    	final URL url = findResource();
        // A resource that is not found yields a null stream rather than an exception, so callers
        // must check for null.
        return (url != null) ? url.openStream() : null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The unsupported operation is wrapped in an IOException so it fits the interface's
        // checked signature.
        throw new IOException(new UnsupportedOperationException("getOutputStream()"));
    }

    @Override
    public URI getRelativeRoot() {
    	
    	URI root = null;
    	try {
    		URL url = findResource();
            if (url == null) {
                return null;
            }
            URI file = url.toURI();
            String path = file.getPath();
            if (path != null) {
                // Resolving "." against ".../conf/a.json" gives ".../conf/", and ".." against
                // ".../conf/" gives ".../". Opaque jar: URIs have a null path, so the root stays
                // null.
                root = file.resolve((path.endsWith("/")) ? ".." : ".");
            }
		}
		catch (IOException | URISyntaxException e) {
			// Failures are only printed, and null is returned.
			e.printStackTrace();
		}
    	return root;
    	
    }

}
