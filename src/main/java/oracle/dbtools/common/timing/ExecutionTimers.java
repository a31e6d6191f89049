/*
 * Makes timers whose start records System.nanoTime and whose stop logs the point's name and the
 * whole milliseconds elapsed at its level; 2,500,000 ns logs "2 ms".
 */
package oracle.dbtools.common.timing;

import java.util.logging.Logger;

/**
 * Makes {@link ExecutionTimer}s, which log how long steps take.
 */
public class ExecutionTimers {
    private static final Logger LOG = Logger.getLogger(ExecutionTimers.class.getName());

    public ExecutionTimer timer(TimingPoint point) {
        return () -> {
            long start = System.nanoTime();
            return () -> LOG.log(point.level(), () -> point + ": " + (System.nanoTime() - start) / 1_000_000 + " ms");
        };
    }
}
