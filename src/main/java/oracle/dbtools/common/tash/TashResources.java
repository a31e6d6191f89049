package oracle.dbtools.common.tash;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads {@link TashTemplate}s from {@link Resources}.
 */
public final class TashResources {
    private final Log log;
    private final Resources resources;

    public TashResources(Log log, Resources resources) {
        this.log = log;
        this.resources = resources;
    }

    /**
     * @return the template at the path, read as UTF-8
     * @throws IllegalArgumentException when there is no resource at the path
     */
    public TashTemplate template(String path) {
        Resource resource = resources.get(path);
        if (resource == null) {
            // A missing template is logged and raised, never rendered as empty.
            log.warning("No template at " + path);
            throw new IllegalArgumentException(path);
        }
        // The stream is closed however reading ends; the whole content is decoded as UTF-8.
        try (InputStream in = resource.inputStream()) {
            return new TashTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures surface unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
