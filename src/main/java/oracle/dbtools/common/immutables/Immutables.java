package oracle.dbtools.common.immutables;

/**
 * Entry point to the immutable collections. The factories are returned as raw
 * types so that a chain such as
 * {@code Map<String,String> m = Immutables.maps().builder().add(k, v).build()}
 * takes the type of its target.
 */
@SuppressWarnings("rawtypes")
public final class Immutables {
    /**
     * The factories hold no state, so one shared instance of each serves every caller.
     */
    private static final Maps MAPS = new Maps();
    private static final Sets SETS = new Sets();
    private static final Lists LISTS = new Lists();
    private static final MultiMaps MULTI_MAPS = new MultiMaps();

    private Immutables() {
    }

    public static Maps maps() {
        return MAPS;
    }

    public static Sets sets() {
        return SETS;
    }

    public static Lists lists() {
        return LISTS;
    }

    public static MultiMaps multiMaps() {
        return MULTI_MAPS;
    }
}
