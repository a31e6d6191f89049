package oracle.dbtools.dispatch;

/**
 * How well a dispatch target matches a request. Scores are ordered so that the better match sorts first; any
 * match is better than no match.
 */
public interface DispatchScore extends Comparable<DispatchScore> {
    /** The score of a target that does not match. */
    DispatchScore NO_MATCH = new DispatchScore() {
        @Override
        public boolean isMatch() {
            return false;
        }

        @Override
        public int compareTo(DispatchScore other) {
            // Positive against any match, so NO_MATCH sorts after it; equal to another non-match.
            return other.isMatch() ? 1 : 0;
        }

        @Override
        public String toString() {
            return "NO_MATCH";
        }
    };

    boolean isMatch();
}
