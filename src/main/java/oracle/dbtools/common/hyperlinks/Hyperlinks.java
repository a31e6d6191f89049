package oracle.dbtools.common.hyperlinks;

/**
 * Starts {@link HyperlinkSet}s.
 */
public final class Hyperlinks {
    private Hyperlinks() {
    }

    /**
     * @return a builder of an empty set of links
     */
    public static HyperlinkSet.Builder setBuilder() {
        // Each call gives a new, independent builder.
        return new HyperlinkSet.Builder();
    }
}
