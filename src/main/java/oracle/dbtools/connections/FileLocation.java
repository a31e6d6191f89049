/*
 * Adapts a filesystem Path to Location. Reads first create an empty file when none exists, writes
 * replace the file, and the relative root is the parent directory's URI.
 */
package oracle.dbtools.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Simple FileLocation the wraps a {@link Path} to implement {@link Location}.
 */
final class FileLocation implements Location {

    static Location createFileLocation(Path f) {
        return new FileLocation(f);
    }

    private final Path mFile;

    private FileLocation(Path f) {
        mFile = f;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Creating the file first makes a missing path read as an empty stream. The parent
        // directory must already exist, or createFile throws.
        if (!Files.exists(mFile))
            Files.createFile(mFile);

        return Files.newInputStream(mFile);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // With no open options, the file is created or truncated, so each save rewrites the whole
        // file.
        return Files.newOutputStream(mFile);
    }

    @Override
    public URI getRelativeRoot() {
        // A bare file name such as "connections.json" has no parent, so this returns null.
        Path parent = mFile != null ? mFile.getParent() : null;
        return parent != null ? parent.toUri() : null;
    }

	@Override
	public boolean exists() {
		// A directory at the path counts as not existing.
		return Files.exists(mFile) && Files.isRegularFile(mFile);
	}
    
    @Override
    public String toString() {
        return mFile.toString();
    }

}
