package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.timing.TimingPoint;

/**
 * The timed steps of the JDBC resources.
 */
public final class JDBCTimingPoints {
    /** reading the metadata of an AutoREST object */
    public static final TimingPoint OBJECT_METADATA = new TimingPoint(TimingPoint.FINE_TIMING, "object metadata");

    /**
     * Only a holder of constants, so it cannot be instantiated.
     */
    private JDBCTimingPoints() {
    }
}
