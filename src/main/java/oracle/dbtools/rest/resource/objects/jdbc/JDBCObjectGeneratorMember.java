package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A member of an AutoREST object: a column of a table or view, an argument of a procedure.
 */
public interface JDBCObjectGeneratorMember extends Aliasable {
    DataType datatype();

    /** @return the Java type of its values */
    Class<?> type();

    /**
     * Gives a builder for a changed copy; a table column throws instead, since it is changed
     * through its table's metadata.
     */
    Builder modify();

    interface Builder {
        Builder name(String name);

        Builder aliasing(String aliasing);

        Builder type(Class<?> type);

        /**
         * Sets the database data type, as against the Java type that type(Class) sets.
         */
        Builder type(DataType datatype);

        JDBCObjectGeneratorMember build();
    }
}
