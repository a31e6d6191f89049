package oracle.dbtools.raptor.datatypes;

/**
 * What the data dictionary says of a type: its name.
 */
public final class TypeMetadata {
    private final String dataType;

    public TypeMetadata(String dataType) {
        this.dataType = dataType;
    }

    /** @return the type's name as the dictionary gives it, e.g. {@code VARCHAR2}, {@code REF CURSOR} */
    public String get_data_type() {
        // The name may contain spaces, e.g. REF CURSOR.
        return dataType;
    }
}
