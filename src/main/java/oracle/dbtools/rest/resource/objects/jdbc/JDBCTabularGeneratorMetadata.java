/*
 * Adds an ordered, unmodifiable list of columns to the object metadata and serves them as the
 * object's members. The builder collects columns in the order added; build freezes a copy, and
 * modify starts a builder from that copy so further changes reach only the new instance. Key
 * columns are told apart by comparing each column's name with the key field names, and equality
 * counts the column list in order.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;

/**
 * The metadata of a handler of an AutoREST table or view: its columns.
 */
public class JDBCTabularGeneratorMetadata extends JDBCObjectGeneratorMetadata {
    private final List<Column> columns;

    protected JDBCTabularGeneratorMetadata(Builder<? extends Builder<?>> builder) {
        super(builder);
        // Copies before wrapping, so columns added to the builder after build do not show up in
        // this instance.
        this.columns = Collections.unmodifiableList(new ArrayList<>(builder.columns));
    }

    public Iterable<Column> columns() {
        return columns;
    }

    /** @return the columns that are not key fields */
    public Iterable<Column> nonKeyColumns() {
        // Builds a fresh list on each call and keeps column order; e.g. columns ID and NAME with
        // key field ID give [NAME].
        List<Column> nonKey = new ArrayList<>();
        for (Column column : columns) {
            if (!keyFields().contains(column.name())) {
                nonKey.add(column);
            }
        }
        return nonKey;
    }

    /** @return what makes the statements that change its rows */
    public ObjectStatementGenerator objectStatementGenerator() {
        return ObjectGenericStatements.GENERIC;
    }

    @Override
    public Iterable<Column> members() {
        return columns;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Builder<?> modify() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        // List equality, so the same columns in a different order make two instances unequal.
        return super.equals(obj) && columns.equals(((JDBCTabularGeneratorMetadata) obj).columns);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + columns.hashCode();
    }

    @Override
    protected StringBuilder toStringDebug(StringBuilder sb) {
        return super.toStringDebug(sb).append(", columns=").append(columns);
    }

    /** A column of the table or view. */
    public static final class Column implements Aliasable, JDBCObjectGeneratorMember {
        private final String name;
        private final String aliasing;
        private final DataType datatype;
        private final Class<?> type;
        private final boolean virtual;

        public Column(String name, String aliasing, DataType datatype, Class<?> type, boolean virtual) {
            this.name = name;
            this.aliasing = aliasing;
            this.datatype = datatype;
            this.type = type;
            this.virtual = virtual;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String aliasing() {
            return aliasing;
        }

        @Override
        public DataType datatype() {
            return datatype;
        }

        @Override
        public Class<?> type() {
            return type;
        }

        /** @return whether the column is computed rather than stored */
        public boolean virtual() {
            return virtual;
        }

        @Override
        public JDBCObjectGeneratorMember.Builder modify() {
            // Always throws; a changed column is made by building new table metadata with a new
            // Column.
            throw new UnsupportedOperationException("a column is changed through its table's metadata");
        }

        @Override
        public boolean equals(Object o) {
            // Compares name, aliasing and the virtual flag only; columns that differ just in data
            // type or Java type are equal, and hashCode uses the same three fields.
            return o instanceof Column && Objects.equals(name, ((Column) o).name)
                    && Objects.equals(aliasing, ((Column) o).aliasing) && virtual == ((Column) o).virtual;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, aliasing, virtual);
        }

        @Override
        public String toString() {
            // Appends the data type after a space only when there is one, e.g. a column ID with no
            // data type prints as ID.
            return name + (datatype == null ? "" : " " + datatype);
        }
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> extends JDBCObjectGeneratorMetadata.Builder<T> {
        private final List<Column> columns = new ArrayList<>();

        protected Builder() {
        }

        /**
         * Starts with no columns; only the object's own fields are taken over.
         */
        protected Builder(JDBCObjectGeneratorMetadata metadata) {
            super(metadata);
        }

        protected Builder(JDBCTabularGeneratorMetadata metadata) {
            super(metadata);
            // Copies the frozen list into this builder's own list, so add can extend it.
            this.columns.addAll(metadata.columns);
        }

        public T add(Column column) {
            // Appends in call order and keeps duplicates; that order is the one columns() and
            // members() give.
            columns.add(column);
            return (T) this;
        }

        @Override
        public JDBCTabularGeneratorMetadata build() {
            return new JDBCTabularGeneratorMetadata(this);
        }
    }
}
