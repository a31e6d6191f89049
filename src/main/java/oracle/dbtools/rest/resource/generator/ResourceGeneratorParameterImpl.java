/*
 * A bind parameter that cannot be changed once built, made through its Builder. The builder starts
 * from URI kind, IN access and String type, and a null kind or access turns back into those
 * defaults. A parameter's identity is its text form, since equals and hashCode both go through
 * toString.
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A handler's bind parameter.
 */
public final class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter {
    private final String name;
    private final String aliasing;
    private final Kind kind;
    private final ParameterAccess access;
    private final Class<?> type;
    private final DataType datatype;

    private ResourceGeneratorParameterImpl(Builder b) {
        this.name = b.name;
        this.aliasing = b.aliasing;
        this.kind = b.kind;
        this.access = b.access;
        this.type = b.type;
        this.datatype = b.datatype;
    }

    public static Builder builder() {
        return new Builder();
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
    public Kind kind() {
        return kind;
    }

    @Override
    public ParameterAccess access() {
        return access;
    }

    @Override
    public Class<?> type() {
        return type;
    }

    @Override
    public DataType datatype() {
        return datatype;
    }

    /**
     * Two parameters are equal when their descriptions match, for example when both print "URI IN
     * id String". Types are compared only by their simple name.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceGeneratorParameterImpl && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // type must not be null, because its simple name is always read. aliasing and datatype are
        // appended only when they are set.
        return kind + " " + access + " " + name + (aliasing == null ? "" : " as " + aliasing) + " "
                + type.getSimpleName() + (datatype == null ? "" : " " + datatype);
    }

    public static final class Builder {
        private String name;
        private String aliasing;
        private Kind kind = Kind.URI;
        private ParameterAccess access = ParameterAccess.IN;
        private Class<?> type = String.class;
        private DataType datatype;

        /**
         * Package-private, so code in other packages starts from builder().
         */
        Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder aliasing(String aliasing) {
            this.aliasing = aliasing;
            return this;
        }

        public Builder kind(Kind kind) {
            this.kind = kind == null ? Kind.URI : kind;
            return this;
        }

        public Builder access(ParameterAccess access) {
            this.access = access == null ? ParameterAccess.IN : access;
            return this;
        }

        /**
         * Sets the Java type. The DataType overload below sets the database type instead, so both
         * can be given.
         */
        public Builder type(Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder type(DataType datatype) {
            this.datatype = datatype;
            return this;
        }

        public ResourceGeneratorParameter build() {
            return new ResourceGeneratorParameterImpl(this);
        }
    }
}
