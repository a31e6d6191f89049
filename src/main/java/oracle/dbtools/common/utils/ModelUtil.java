package oracle.dbtools.common.utils;

/**
 * Small helpers for model values.
 */
public final class ModelUtil {

    private ModelUtil() {
    }

    /**
     * @return true if the string is not null and not empty
     */
    public static boolean hasLength(String s) {
        // Text made only of whitespace still has length.
        return s != null && !s.isEmpty();
    }
}
