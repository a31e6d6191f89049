package oracle.dbtools.raptor.datatypes.metadata;

import java.util.TreeMap;

/**
 * One signature (overload) of a program: its arguments by position, 0 being a function's result.
 */
public final class SigMetadata {
    /**
     * Sorted by position, so a result at 0 comes first and the first and last keys are the bounds.
     */
    private final TreeMap<Integer, ArgMetadata> arguments = new TreeMap<>();

    void add(ArgMetadata argument) {
        // A second argument at the same position replaces the first.
        arguments.put(argument.getPosition(), argument);
    }

    /** @return the first position, or null when there are no arguments */
    public Integer getMinArgPosition() {
        return arguments.isEmpty() ? null : arguments.firstKey();
    }

    public Integer getMaxArgPosition() {
        return arguments.isEmpty() ? null : arguments.lastKey();
    }

    public ArgMetadata getArgument(int position) {
        return arguments.get(position);
    }
}
