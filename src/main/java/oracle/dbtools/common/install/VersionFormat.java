package oracle.dbtools.common.install;

/**
 * Compares product versions such as {@code 3.0.4.000.0954}: dot-separated
 * numbers, compared number by number; a missing number counts as 0.
 */
public final class VersionFormat {
    private VersionFormat() {
    }

    /**
     * @return true when version {@code a} is earlier than version {@code b}
     * @throws NumberFormatException when a part is not a number
     */
    public static boolean isEarlierVersion(String a, String b) {
        // Empty or non-numeric parts throw NumberFormatException. Only surrounding whitespace is
        // trimmed.
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return l < r;
            }
        }
        return false;
    }
}
