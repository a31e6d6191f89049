package oracle.dbtools.raptor.datatypes;

/**
 * A database data type, known by its Oracle name (e.g. {@code VARCHAR2}, {@code NUMBER}, {@code JSON}).
 */
public class DataType {
    private final String dataTypeString;

    public DataType(String dataTypeString) {
        // Interned, so equal names share one String object; null stays null.
        this.dataTypeString = dataTypeString == null ? null : dataTypeString.intern();
    }

    /** @return the Oracle name of the type; the same String object for equal names */
    public String getDataTypeString() {
        return dataTypeString;
    }

    /** @return whether values of the type can be bound and read */
    public boolean isSupported() {
        // Always true here; subclasses may override it.
        return true;
    }

    @Override
    public String toString() {
        return dataTypeString;
    }
}
