/*
 * Holds a name, a Java class and a database type, set only through a builder. The modify method
 * copies all three into a new builder, so a changed copy can be built while this one keeps its
 * values.
 */
package oracle.dbtools.common.stmt;

import java.util.Objects;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named datum.
 */
public final class DataIdentifierImpl implements DataIdentifier {
    private final String name;
    private final Class<?> type;
    private final DataType datatype;

    private DataIdentifierImpl(String name, Class<?> type, DataType datatype) {
        this.name = name;
        this.type = type;
        this.datatype = datatype;
    }

    public static DataIdentifier.Builder builder() {
        // A fresh builder has no name, Object as its Java type and no database type.
        return new Builder(null, Object.class, null);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public DataType datatype() {
        return datatype;
    }

    @Override
    public Class<?> type() {
        return type;
    }

    @Override
    public DataIdentifier.Builder modify() {
        return new Builder(name, type, datatype);
    }

    @Override
    public boolean equals(Object o) {
        // Only the name and Java class count, and classes are compared by identity, so two
        // identifiers that differ only in database type are equal; hashCode uses the same two
        // fields to stay consistent.
        return o instanceof DataIdentifierImpl && Objects.equals(name, ((DataIdentifierImpl) o).name)
                && type == ((DataIdentifierImpl) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        // For example, "ID" of Integer with no database type prints "ID Integer", and a null name
        // prints as "null".
        return name + " " + type.getSimpleName() + (datatype == null ? "" : " " + datatype);
    }

    private static final class Builder implements DataIdentifier.Builder {
        private String name;
        private Class<?> type;
        private DataType datatype;

        Builder(String name, Class<?> type, DataType datatype) {
            this.name = name;
            this.type = type;
            this.datatype = datatype;
        }

        @Override
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(Class<?> type) {
            this.type = type;
            return this;
        }

        @Override
        public Builder type(DataType datatype) {
            this.datatype = datatype;
            return this;
        }

        @Override
        public DataIdentifier build() {
            return new DataIdentifierImpl(name, type, datatype);
        }
    }
}
