package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * The REF CURSOR type: its values are result sets.
 */
public class CURSOR extends DataType {
    public CURSOR() {
        // Type name handed to DataType; note the space in REF CURSOR.
        super("REF CURSOR");
    }
}
