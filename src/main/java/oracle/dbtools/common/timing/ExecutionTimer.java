package oracle.dbtools.common.timing;

/**
 * Times one kind of step.
 */
@FunctionalInterface
public interface ExecutionTimer {
    /**
     * @return the timing of a step that starts now
     */
    ExecutionTiming start();
}
