package oracle.dbtools.common.timing;

import java.util.logging.Level;

/**
 * A step of the work whose duration is logged.
 */
public final class TimingPoint {
    /** Logged at {@code FINE}. */
    public static final Level FINE_TIMING = Level.FINE;

    private final Level level;
    private final String name;

    public TimingPoint(Level level, String name) {
        this.level = level;
        this.name = name;
    }

    /**
     * The level the duration is logged at; the name from toString begins the line, as in "query:
     * 12 ms".
     */
    Level level() {
        return level;
    }

    @Override
    public String toString() {
        return name;
    }
}
