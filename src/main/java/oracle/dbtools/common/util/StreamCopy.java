package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams into text and back.
 */
public final class StreamCopy {
    private StreamCopy() {
    }

    /**
     * @return all the text of the reader; the reader is not closed
     */
    public static String string(Reader in) throws IOException {
        StringBuilder text = new StringBuilder();
        drain(in, text);
        return text.toString();
    }

    /**
     * @return all of the stream as UTF-8 text; the stream is not closed
     */
    public static String string(InputStream in) throws IOException {
        // The whole stream is held in memory before decoding. Bytes that are not valid UTF-8
        // become replacement characters instead of raising an error.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Appends all the text of the reader to the builder.
     */
    public static void drain(Reader in, StringBuilder text) throws IOException {
        char[] buffer = new char[8192];
        // read returns -1 only at the end of input. A read of 0 characters just loops again.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            text.append(buffer, 0, read);
        }
    }

    /**
     * @return a stream of the text in UTF-8
     */
    public static InputStream toInputStream(String text) {
        // The whole text is encoded up front. The stream needs no closing to release anything.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
