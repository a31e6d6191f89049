package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Defines the parameters specific to JDBC-based resource generators.
 *
 */
public class JDBCResourceGeneratorMetadata
    extends
    ResourceGeneratorMetadata {

    /**
     * The cast below relies on super.equals returning false for objects of another class.
     */
    @Override
    public boolean equals(
        Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        JDBCResourceGeneratorMetadata other = (JDBCResourceGeneratorMetadata)obj;
        if (hasMetadata != other.hasMetadata) return false;
        if (ignoredFields == null) {
            if (other.ignoredFields != null) return false;
        }
        else if (!ignoredFields.equals(other.ignoredFields)) return false;
        if (includeKeyFields != other.includeKeyFields) return false;
        if (keyFields == null) {
            if (other.keyFields != null) return false;
        }
        else if (!keyFields.equals(other.keyFields)) return false;
        return true;
    }

    /**
     * Uses the same four fields as equals, plus the superclass hash, so equal instances hash
     * alike. 1231 and 1237 are the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (hasMetadata ? 1231 : 1237);
        result = prime * result + (ignoredFields == null ? 0 : ignoredFields.hashCode());
        result = prime * result + (includeKeyFields ? 1231 : 1237);
        result = prime * result + (keyFields == null ? 0 : keyFields.hashCode());
        result = prime * result + super.hashCode();
        return result;
    }

    /**
     * The returned builder is seeded with this instance's values, including all four JDBC fields.
     */
    @Override
    public Builder<?> modify() {
        return builderForJDBC(this);
    }

    @Override
    protected StringBuilder toStringDebug(
        StringBuilder sb) {
        return super.toStringDebug(sb)
                    .append(", hasMetadata=")
                    .append(hasMetadata)
                    .append(", ignoredFields=")
                    .append(ignoredFields)
                    .append(", includeKeyFields=")
                    .append(includeKeyFields)
                    .append(", keyFields=")
                    .append(keyFields);
    }

    /**
     * Answers whether or not the JDBC metadata is specified.
     *
     * @return true If the JDBC metadata is specified.
     *
     *         <pre>
     * tag::hasMetadata[]
     * metadata=JSON(OBJECT(key_fields=id))
     * end::hasMetadata[]
     * </pre>
     */
    public boolean hasMetadata() {
        return hasMetadata;
    }

    /**
     * The list of metadata fields ignored.
     *
     * @return The fields ignored.
     *
     *         <pre>
     * tag::ignoredFields[]
     * metadata=JSON(OBJECT(ignored_fields=col1,col2))
     * end::ignoredFields[]
     * </pre>
     */
    public Set<String> ignoredFields() {
        return ignoredFields;
    }

    /**
     * Answers whether or not the JSON array response includes the keys present in the JDBC metadata.
     *
     * @return true If the keys are included.
     *
     *         <pre>
     * tag::includeKeyFields[]
     * metadata=JSON(OBJECT(include_key_fields=true))
     * end::includeKeyFields[]
     * </pre>
     */
    public boolean includeKeyFields() {
        return includeKeyFields;
    }

    /**
     * The list of metadata fields used as keys.
     *
     * @return The key fields.
     *
     *         <pre>
     * tag::keyFields[]
     * metadata=JSON(OBJECT(key_fields=id))
     * end::keyFields[]
     * </pre>
     */
    public Set<String> keyFields() {
        return keyFields;
    }

   /**
    * Defines a constructor for parameter-based generator context metadata.
    *
    * @param builder The builder.
    */
    protected JDBCResourceGeneratorMetadata(
        Builder<? extends Builder<?>> builder) {
        // The set builders are turned into sets once, here. Later changes to the builder do not
        // affect this instance.
        super(builder);
        this.hasMetadata = builder.hasMetadata;
        this.includeKeyFields = builder.includeKeyFields;
        this.ignoredFields = builder.ignoredFields.build();
        this.keyFields = builder.keyFields.build();    
    }

    /**
     * Indicates whether or not the JDBC metadata is specified.
     */
    private final boolean hasMetadata;

    /**
     * The list of metadata fields to ignore.
     */
    private final Set<String> ignoredFields;

    /**
     * Indicates whether or not the JSON array response includes the keys returned in the JDBC metadata.
     */
    private final boolean includeKeyFields;

    /**
     * The list of JDBC metadata fields used as keys.
     */
    private final Set<String> keyFields;

    /**
     * Create a builder for a JDBC resource generator.
     *
     * @param <T> The type of builder.
     *
     * @return The builder.
     */
    public static <T extends Builder<T>> T builderForJDBC() {
        // The object is always a plain Builder. If T is bound to a subclass, a ClassCastException
        // is thrown where the result is assigned.
        return (T)new Builder<T>();
    }

    /**
     * Create a builder for a JDBC resource generator.
     *
     * @param metadata Resource generator metadata to use as the basis of the builder.
     *          
     * @param <T> The type of builder.
     *
     * @return The builder.
     */
    public static <T extends Builder<T>> T builderForJDBC(ResourceGeneratorMetadata metadata) {
        // Only the base metadata is copied, so the JDBC flags start false and the sets start
        // empty. Overloads are chosen by static type: a JDBC instance held as
        // ResourceGeneratorMetadata lands here and loses its JDBC fields.
        return (T)new Builder<T>(metadata);
    }
    
    /**
     * Create a builder for a JDBC resource generator.
     *
     * @param metadata JDBC metadata to use as the basis of the builder.
     *          
     * @param <T> The type of builder.
     *
     * @return The builder.
     */
    public static <T extends Builder<T>> T builderForJDBC(JDBCResourceGeneratorMetadata metadata) {
        // Chosen only when the argument's static type is JDBCResourceGeneratorMetadata; copies the
        // JDBC fields as well.
        return (T)new Builder<T>(metadata);
    }

    /**
     * Defines a builder for constructing immutable instances of JDBCResourceGeneratorMetadata.
     * 
     * @param <T> The most specific type of builder to return.
     */
    public static class Builder<T extends Builder<T>>
        extends
        ResourceGeneratorMetadata.Builder<T> {
        
        /**
         * Defines a constructor for no metadata.
         */
        protected Builder() {
        }
        
        /**
         * Defines a constructor for metadata.
         * 
         * @param metadata The metadata.
         */
        protected Builder(ResourceGeneratorMetadata metadata) {
            super(metadata);
        }
        
        /**
         * Defines a constructor for metadata.
         * 
         * @param metadata The metadata.
         */
        protected Builder(JDBCResourceGeneratorMetadata metadata) {
            // The copied sets are added to fresh set builders, so later calls add to them rather
            // than replacing them.
            super(metadata);
            this.hasMetadata = metadata.hasMetadata();
            this.includeKeyFields = metadata.includeKeyFields();
            this.ignoredFields.add(metadata.ignoredFields());
            this.keyFields.add(metadata.keyFields());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public JDBCResourceGeneratorMetadata build() {
            return new JDBCResourceGeneratorMetadata(this);
        }

        /**
         * Sets the metadata flag.
         * 
         * @param hasMetadata True, if JDBC metadata exists; false, otherwise.
         * 
         * @return The builder.
         */
        public T hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            // Unchecked self cast; it holds while T is the concrete builder type actually created.
            return (T)this;
        }
        
        /**
         * Sets the ignored fields.
         * 
         * @param ignoredFields The fields to ignore.
         * 
         * @return The builder.
         */
        public T ignoredFields(Iterable<String> ignoredFields) {
            // Adds to, rather than replaces, any fields already present, including those copied
            // from existing metadata.
            this.ignoredFields.add(ignoredFields);
            return (T)this;
        }
        
        /**
         * Sets the include key fields flag.
         * 
         * @param includeKeyFields Whether or not to include the key fields.
         * 
         * @return The builder.
         */
        public T includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return (T)this;
        }
        
        /**
         * Sets the key fields.
         * 
         * @param keyFields The key fields.
         * 
         * @return The builder.
         */
        public T keyFields(Iterable<String> keyFields) {
            // Adds to, rather than replaces, any key fields already present, including copied
            // ones.
            this.keyFields.add(keyFields);
            return (T)this;
        }
        
        /**
         * Unless set, both flags stay false and both sets stay empty.
         */
        private boolean hasMetadata = false;
        private ImmutableSet.Builder<String> ignoredFields = Immutables.sets().builder();
        private boolean includeKeyFields = false;
        private ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
    }
}
