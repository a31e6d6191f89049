/*
 * Asks each module in turn how well it can dispatch a request and keeps the best matching score.
 * The whole search is timed under one fine-grained timing point. The modules are walked in
 * iteration order on every call, and no result is kept between calls.
 */
package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses the module whose handler matches a request best.
 */
public class ModulesChooser implements Dispatchable<ServletRequest> {
    private final Log log;
    private final ExecutionTimer timer;
    private final Iterable<Dispatchable<ServletRequest>> modules;

    public ModulesChooser(Log log, ExecutionTimers timers, Iterable<Dispatchable<ServletRequest>> modules) {
        this.log = log;
        // CHOOSE is static, so it is set when the class initializes, before any constructor runs,
        // even though it is declared further down.
        this.timer = timers.timer(CHOOSE);
        this.modules = modules;
    }

    /** @return the best matching score of the modules, or no match */
    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // The timing starts before the loop and stops in the finally block, so it is closed even
        // when a module's canDispatch throws.
        ExecutionTiming timing = timer.start();
        try {
            // Starting from NO_MATCH means that with no modules, or with none matching, NO_MATCH
            // is the result.
            DispatchScore best = DispatchScore.NO_MATCH;
            for (Dispatchable<ServletRequest> module : modules) {
                DispatchScore score = module.canDispatch(request);
                // Non-matching scores are skipped. A match replaces the best only when it compares
                // strictly lower, so on a tie between modules A and B, iterated in that order, A's
                // score is kept.
                if (score.isMatch() && score.compareTo(best) < 0) {
                    best = score;
                }
            }
            log.finest("modules chose " + best);
            return best;
        } finally {
            timing.stop();
        }
    }

    private static final TimingPoint CHOOSE = new TimingPoint(TimingPoint.FINE_TIMING, "choose REST module");
}
