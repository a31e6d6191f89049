package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A piece of content found by path, for example a file on the class path.
 */
public interface Resource {
    /**
     * @return a new stream over the content; the caller closes it
     */
    InputStream inputStream() throws IOException;
}
