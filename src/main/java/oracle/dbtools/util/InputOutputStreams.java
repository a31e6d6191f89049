package oracle.dbtools.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.util.Closeables;

/**
 * Small helpers for streams.
 */
public final class InputOutputStreams {

    private static final InputOutputStreams INSTANCE = new InputOutputStreams();

    public static InputOutputStreams instance() {
        return INSTANCE;
    }

    private InputOutputStreams() {
    }

    /**
     * @return a UTF-8 reader of the stream
     */
    public Reader reader(InputStream in) {
        // Always UTF-8, whatever the platform default charset is.
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /**
     * @return a view of the stream whose close() leaves the stream open (e.g. an entry of a zip stream)
     */
    public InputStream uncloseable(InputStream in) {
        return Closeables.ignoreClose(in);
    }

    public void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until the end of the input; neither stream is closed.
        in.transferTo(out);
    }

    public OutputStream nullOutputStream() {
        // Every write is discarded.
        return OutputStream.nullOutputStream();
    }
}
