package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named datum of a statement or program: its name, Java type and database type.
 */
public interface DataIdentifier {
    String name();

    /** @return the database type, or null when not known */
    DataType datatype();

    Class<?> type();

    Builder modify();

    interface Builder {
        Builder name(String name);

        Builder type(Class<?> type);

        /**
         * This overload sets the database type; type(Class) sets the Java type.
         */
        Builder type(DataType datatype);

        DataIdentifier build();
    }
}
