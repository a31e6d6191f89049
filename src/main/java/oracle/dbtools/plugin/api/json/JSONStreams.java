package oracle.dbtools.plugin.api.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Creates JSON writers and readers.
 */
public interface JSONStreams {
    JSONWriter jsonWriter(Writer writer);

    /** A writer of UTF-8 text. */
    JSONWriter jsonWriter(OutputStream out);

    /**
     * The tokens of the stream are read through the returned reader.
     */
    JSONReader jsonReader(InputStream in);
}
