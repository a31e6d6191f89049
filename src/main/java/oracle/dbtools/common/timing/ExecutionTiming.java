package oracle.dbtools.common.timing;

/**
 * The timing of one step.
 */
@FunctionalInterface
public interface ExecutionTiming {
    /**
     * Ends the step and logs its duration.
     */
    void stop();
}
