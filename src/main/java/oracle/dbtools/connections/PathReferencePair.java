package oracle.dbtools.connections;

import java.net.URI;

/**
 * A reference pair whose value is a {@link URI} path.
 */
public class PathReferencePair extends ReferencePair<URI> {

    private final URI uri;

    /**
     * The URI is fixed at construction and returned unchanged by getValue.
     */
    public PathReferencePair(String key, URI uri) {
        super(key);
        this.uri = uri;
    }

    @Override
    public URI getValue() {
        return uri;
    }
}
