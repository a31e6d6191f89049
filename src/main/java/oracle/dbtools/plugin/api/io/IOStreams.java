package oracle.dbtools.plugin.api.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Copies streams.
 */
public class IOStreams {

    /**
     * Copies all of {@code in} to {@code out}; closes neither.
     *
     * @return the number of bytes copied
     */
    public long copy(InputStream in, OutputStream out) throws IOException {
        // Reads to the end of in; the count is what was written to out.
        return in.transferTo(out);
    }

    /**
     * Copies all of {@code in} to {@code out}; closes neither.
     *
     * @return the number of characters copied
     */
    public long copy(Reader in, Writer out) throws IOException {
        return in.transferTo(out);
    }

    /**
     * @return the content of {@code in}, read as UTF-8
     */
    public String asString(InputStream in) throws IOException {
        // The whole stream is buffered before decoding, so a multibyte character split across
        // reads still decodes whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
