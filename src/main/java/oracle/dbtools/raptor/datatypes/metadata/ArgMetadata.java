package oracle.dbtools.raptor.datatypes.metadata;

import oracle.dbtools.raptor.datatypes.BindingMode;

/**
 * An argument of a program as the data dictionary describes it.
 */
public final class ArgMetadata {
    private final String name;
    private final int position;
    private final String dataType;
    private final BindingMode mode;

    /**
     * Only code in this package can create one.
     */
    ArgMetadata(String name, int position, String dataType, BindingMode mode) {
        this.name = name;
        this.position = position;
        this.dataType = dataType;
        this.mode = mode;
    }

    /** @return the argument's name; null for a function's result */
    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getDataType() {
        return dataType;
    }

    public BindingMode getMode() {
        // RETURN for a function's result, whose name is null.
        return mode;
    }
}
