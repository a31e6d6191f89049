package oracle.dbtools.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * The content of a zip archive, held in memory so it can be read more than once.
 */
public final class ZipArchive {

    public static ZipArchive from(InputStream content) throws IOException {
        // Reads the whole stream into memory; the stream is not closed here.
        return new ZipArchive(content.readAllBytes());
    }

    private final byte[] content;

    private ZipArchive(byte[] content) {
        this.content = content;
    }

    public ZipInputStream toZipInputStream() {
        // Each call gives a new pass over the same bytes, starting from the beginning.
        return new ZipInputStream(new ByteArrayInputStream(content));
    }
}
