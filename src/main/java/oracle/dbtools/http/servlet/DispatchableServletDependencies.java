package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the dispatchable servlets depend on: the log and the execution timers.
 */
public class DispatchableServletDependencies {
    private final Log log;
    private final ExecutionTimers timers;

    /**
     * Injected. Neither argument is checked, so the servlets get whatever the injector supplies.
     */
    @Inject
    public DispatchableServletDependencies(Log log, ExecutionTimers timers) {
        this.log = log;
        this.timers = timers;
    }

    public Log log() {
        return log;
    }

    public ExecutionTimers timers() {
        return timers;
    }
}
