package oracle.dbtools.common.util;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Tests for values that are absent or hold nothing.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        // Whitespace counts as content, so " " is not empty.
        return text == null || text.length() == 0;
    }

    public static boolean nullOrEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * @return true when the path is null or has no name at all
     */
    public static boolean nullOrEmpty(Path path) {
        // An empty path such as Path.of("") still has one empty name, so its text is tested
        // instead of its name count.
        return path == null || path.toString().isEmpty();
    }
}
