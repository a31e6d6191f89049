package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;

/**
 * Makes the data types of database columns and program arguments from their dictionary names.
 */
public final class JDBCDataTypeFactory {
    private static final JDBCDataTypeFactory INSTANCE = new JDBCDataTypeFactory();

    private JDBCDataTypeFactory() {
    }

    public static JDBCDataTypeFactory getInstance() {
        return INSTANCE;
    }

    /** @return the type of that name; {@code REF CURSOR} gives a {@link CURSOR} */
    public DataType getDataType(Connection conn, String typeName) {
        // typeName must not be null. Locale.ROOT keeps upper-casing independent of the JVM locale,
        // e.g. the Turkish "i". " ref cursor " matches too.
        String name = typeName.trim().toUpperCase(Locale.ROOT);
        return name.equals("REF CURSOR") ? new CURSOR() : new DataType(name);
    }

    public DataType getDataType(Connection conn, TypeMetadata metadata) {
        // Delegates with the metadata's type name, so the same rules apply.
        return getDataType(conn, metadata.get_data_type());
    }

    /** @return the argument's type, named after the argument */
    public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argument) {
        // The argument's name and type are taken as given.
        return new NamedValue<>(argument.getName(), new TypeMetadata(argument.getDataType()));
    }
}
