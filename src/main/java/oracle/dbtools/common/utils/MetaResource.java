package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource on the class path of a class loader.
 */
public final class MetaResource {
    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    /**
     * @return the resource's URL, or null when it is not on the class path
     */
    public URL toURL() {
        // The path uses class loader syntax: no leading slash, with folders separated by /.
        return loader.getResource(path);
    }

    /**
     * @return a new stream over the resource; the caller closes it
     * @throws IOException when the resource is not on the class path
     */
    public InputStream openStream() throws IOException {
        // The resource is looked up again on each call, so the stream reflects the class path at
        // the time of the call.
        URL url = toURL();
        if (url == null) {
            throw new IOException("No resource " + path);
        }
        return url.openStream();
    }

    @Override
    public String toString() {
        // The path exactly as given, which also makes it the text used in the error message.
        return path;
    }
}
