/*
 * Extends the JDBC generator metadata with the object's name, URI alias and kind, all fixed once
 * built. Instances come from the self-typed Builder, whose setters return the subclass's builder
 * type so chained calls keep working in subclasses; modify copies an instance back into a builder
 * to make changed copies. Equality, hashing and debug text each extend the parent's with these
 * three fields.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Collections;
import java.util.Objects;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;

/**
 * The metadata of a handler of an AutoREST object: the object's name, its alias in URIs, its type and members.
 */
public class JDBCObjectGeneratorMetadata extends JDBCResourceGeneratorMetadata {
    private final String objectName;
    private final String aliasing;
    private final JDBCObjectType objectType;

    /**
     * Takes the three fields from the builder after the parent has copied its own; the builder may
     * leave any of them null.
     */
    protected JDBCObjectGeneratorMetadata(Builder<? extends Builder<?>> builder) {
        super(builder);
        this.objectName = builder.objectName;
        this.aliasing = builder.aliasing;
        this.objectType = builder.objectType;
    }

    public String objectName() {
        return objectName;
    }

    /** @return the name the object has in URIs, or null for its own name */
    public String aliasing() {
        return aliasing;
    }

    public JDBCObjectType objectType() {
        return objectType;
    }

    /** @return the object's members; none for a plain object */
    public Iterable<? extends JDBCObjectGeneratorMember> members() {
        return Collections.emptyList();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Builder<?> modify() {
        // The new builder starts with this instance's fields, so changing it and building leaves
        // this instance as it is.
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // Reached only when the parent already counts obj as equal, so the cast comes after that
        // check.
        JDBCObjectGeneratorMetadata other = (JDBCObjectGeneratorMetadata) obj;
        return Objects.equals(objectName, other.objectName) && Objects.equals(aliasing, other.aliasing)
                && objectType == other.objectType;
    }

    @Override
    public int hashCode() {
        // Mixes the parent's hash with these fields, so instances that agree on all of them hash
        // alike.
        return 31 * super.hashCode() + Objects.hash(objectName, aliasing, objectType);
    }

    @Override
    protected StringBuilder toStringDebug(StringBuilder sb) {
        return super.toStringDebug(sb).append(", objectName=").append(objectName).append(", aliasing=")
                .append(aliasing).append(", objectType=").append(objectType);
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> extends JDBCResourceGeneratorMetadata.Builder<T> {
        private String objectName;
        private String aliasing;
        private JDBCObjectType objectType;

        protected Builder() {
        }

        /**
         * Starts from generic metadata, so objectName, aliasing and objectType stay null until
         * set.
         */
        protected Builder(ResourceGeneratorMetadata metadata) {
            super(metadata);
        }

        protected Builder(JDBCObjectGeneratorMetadata metadata) {
            super(metadata);
            this.objectName = metadata.objectName;
            this.aliasing = metadata.aliasing;
            this.objectType = metadata.objectType;
        }

        public T objectName(String objectName) {
            this.objectName = objectName;
            return (T) this;
        }

        public T aliasing(String aliasing) {
            this.aliasing = aliasing;
            return (T) this;
        }

        public T objectType(JDBCObjectType objectType) {
            this.objectType = objectType;
            return (T) this;
        }

        @Override
        public JDBCObjectGeneratorMetadata build() {
            return new JDBCObjectGeneratorMetadata(this);
        }
    }
}
