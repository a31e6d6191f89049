/*
 * Parses a dot-separated version into integers and compares them number by number, treating
 * missing trailing numbers as zero, so 2 equals 2.0 and 1.10 sorts after 1.9. equals and hashCode
 * follow the same rule, so equal versions hash alike in sets and maps.
 */
package oracle.dbtools.http.versioning;

import java.util.Arrays;

/**
 * A version of an API, such as {@code 1} or {@code 2.1}, compared number by number.
 */
public final class APIVersion implements Comparable<APIVersion> {
    private final String versionNumber;
    private final int[] parts;

    /**
     * @throws IllegalArgumentException when the text is not dot-separated numbers
     */
    public APIVersion(String versionNumber) {
        this.versionNumber = versionNumber.trim();
        try {
            // An empty part fails parseInt, so "", "1..2" and "1." are rejected with
            // IllegalArgumentException.
            this.parts = Arrays.stream(this.versionNumber.split("\\.")).mapToInt(Integer::parseInt).toArray();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a version: " + versionNumber, e);
        }
    }

    public String versionNumber() {
        return versionNumber;
    }

    @Override
    public int compareTo(APIVersion other) {
        // Example: 1.2 against 1.2.1 reaches i=2 with a=0 and b=1, so the result is negative.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof APIVersion && compareTo((APIVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped before hashing, so 2 and 2.0.0, which compare equal, get the
        // same hash.
        int end = parts.length;
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        // Returns the trimmed text as given, so 2.0 prints as "2.0" even though it equals 2.
        return versionNumber;
    }
}
