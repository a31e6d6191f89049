/*
 * Holds the settings a generator needs to answer one handler, and cannot be changed once built. A
 * self-typed Builder collects the raw values, with the source kept as text. The constructor copies
 * the lists into unmodifiable snapshots and parses the source into a query Statement. modify()
 * goes the other way: it seeds a new builder from an instance, turning the statement back into
 * text, so a changed copy can be built. Generators read the values through the accessors, while
 * uses and getAlias answer questions about parameters and aliased items.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * What a resource generator needs to answer a handler: the handler's source (its SQL), source type, parameters,
 * route pattern, paging, entity tag and cross-origin settings.
 */
public class ResourceGeneratorMetadata implements AliasProvider {
    private final RoutePattern pattern;
    private final boolean editable;
    private final PaginationMetadata pagination;
    private final String etag;
    private final String sourceType;
    private final List<String> allowedOrigins;
    private final Statement content;
    private final String describedBy;
    private final String resourceBundle;
    private final List<ResourceGeneratorParameter> parameters;

    /**
     * The lists are copied, so later changes to the builder never reach this instance.
     */
    protected ResourceGeneratorMetadata(Builder<?> builder) {
        this.pattern = builder.pattern;
        this.editable = builder.editable;
        this.pagination = builder.pagination;
        this.etag = builder.etag;
        this.sourceType = builder.sourceType;
        this.allowedOrigins = Collections.unmodifiableList(new ArrayList<>(builder.allowedOrigins));
        // Only a non-null source is parsed, as a query; null stays null so content() can report
        // that there is no source.
        this.content = builder.content == null ? null : new Statements().query().content(builder.content).build();
        this.describedBy = builder.describedBy;
        this.resourceBundle = builder.resourceBundle;
        this.parameters = Collections.unmodifiableList(new ArrayList<>(builder.parameters));
    }

    /**
     * The unchecked cast lets a subclass builder chain its own setters; the calling context
     * decides T.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Builder<T>> T builder() {
        return (T) new Builder<T>();
    }

    /** @return a builder holding this metadata, to derive other metadata from it */
    @SuppressWarnings("unchecked")
    public Builder<?> modify() {
        // The copy holds the same parameter objects and parses the source text again when it is
        // built.
        return new Builder(this);
    }

    public RoutePattern pattern() {
        return pattern;
    }

    /** @return whether the handler's template also answers methods that change data */
    public boolean editable() {
        return editable;
    }

    public PaginationMetadata pagination() {
        return pagination;
    }

    /** @return the entity tag kind or query of the template, or null */
    public String etag() {
        return etag;
    }

    public String sourceType() {
        return sourceType;
    }

    /**
     * The list is unmodifiable, so callers can iterate it but not add to it.
     */
    public Iterable<String> allowedOrigins() {
        return allowedOrigins;
    }

    /** @return the handler's source as a statement with {@code :name} binds, or null */
    public Statement content() {
        return content;
    }

    public String describedBy() {
        return describedBy;
    }

    public String resourceBundle() {
        return resourceBundle;
    }

    public Iterable<? extends ResourceGeneratorParameter> parameters() {
        return parameters;
    }

    /** @return the parameter whose alias names the property the whole request body is bound to, or null */
    public ResourceGeneratorParameter impliedRootParameter() {
        // This class declares no implied root parameter, so it answers null.
        return null;
    }

    /** @return whether a parameter of that name (in any case) is declared */
    public boolean uses(String name) {
        // Linear scan. With a parameter named id, uses("ID") is true. Parameters without a name
        // are skipped, and uses(null) is false because equalsIgnoreCase(null) is false.
        for (ResourceGeneratorParameter parameter : parameters) {
            if (parameter.name() != null && parameter.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** @return the aliasing given to the item, else its name */
    @Override
    public String getAlias(Aliasable aliasable) {
        return aliasable.aliasing() != null ? aliasable.aliasing() : aliasable.name();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a base instance,
        // even with the same values.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ResourceGeneratorMetadata other = (ResourceGeneratorMetadata) obj;
        // pattern and content are compared through String.valueOf. Two nulls match, as both give
        // "null", and distinct objects with the same text match too. pagination is not compared,
        // so two metadata that differ only in paging are equal.
        return editable == other.editable && Objects.equals(String.valueOf(pattern), String.valueOf(other.pattern))
                && Objects.equals(etag, other.etag) && Objects.equals(sourceType, other.sourceType)
                && Objects.equals(allowedOrigins, other.allowedOrigins)
                && Objects.equals(String.valueOf(content), String.valueOf(other.content))
                && Objects.equals(describedBy, other.describedBy) && Objects.equals(resourceBundle, other.resourceBundle)
                && Objects.equals(parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares, using the same string forms, so equal instances
        // hash alike.
        return Objects.hash(String.valueOf(pattern), sourceType, String.valueOf(content), parameters);
    }

    /**
     * Subclasses can append their own fields here. allowedOrigins, describedBy and resourceBundle
     * are not printed.
     */
    protected StringBuilder toStringDebug(StringBuilder sb) {
        return sb.append("pattern=").append(pattern).append(", sourceType=").append(sourceType)
                .append(", editable=").append(editable).append(", pagination=").append(pagination)
                .append(", etag=").append(etag).append(", parameters=").append(parameters)
                .append(", content=").append(content);
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass prints under its own name, followed
        // by the fields in square brackets.
        return toStringDebug(new StringBuilder(getClass().getSimpleName()).append(" [")).append(']').toString();
    }

    /**
     * T is the concrete builder, so setters inherited by a subclass builder still return that
     * subclass. Each setter replaces its value, except allowedOrigins and add, which append.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        private RoutePattern pattern;
        private boolean editable;
        /**
         * Unless it is set, a built metadata reports NOT_PAGINATED rather than null.
         */
        private PaginationMetadata pagination = PaginationMetadata.NOT_PAGINATED;
        private String etag;
        private String sourceType;
        private final List<String> allowedOrigins = new ArrayList<>();
        private String content;
        private String describedBy;
        private String resourceBundle;
        private final List<ResourceGeneratorParameter> parameters = new ArrayList<>();

        protected Builder() {
        }

        /**
         * The statement is turned back into its text so that build() can parse it again.
         */
        protected Builder(ResourceGeneratorMetadata metadata) {
            this.pattern = metadata.pattern;
            this.editable = metadata.editable;
            this.pagination = metadata.pagination;
            this.etag = metadata.etag;
            this.sourceType = metadata.sourceType;
            this.allowedOrigins.addAll(metadata.allowedOrigins);
            this.content = metadata.content == null ? null : metadata.content.text();
            this.describedBy = metadata.describedBy;
            this.resourceBundle = metadata.resourceBundle;
            this.parameters.addAll(metadata.parameters);
        }

        public T pattern(RoutePattern pattern) {
            this.pattern = pattern;
            return (T) this;
        }

        public T editable(boolean editable) {
            this.editable = editable;
            return (T) this;
        }

        public T pagination(PaginationMetadata pagination) {
            this.pagination = pagination;
            return (T) this;
        }

        public T etag(String etag) {
            this.etag = etag;
            return (T) this;
        }

        public T sourceType(String sourceType) {
            this.sourceType = sourceType;
            return (T) this;
        }

        /**
         * Appends the origins and keeps duplicates; null is ignored and does not clear the list.
         */
        public T allowedOrigins(Iterable<String> origins) {
            if (origins != null) {
                origins.forEach(allowedOrigins::add);
            }
            return (T) this;
        }

        public T content(String content) {
            this.content = content;
            return (T) this;
        }

        public T describedBy(String describedBy) {
            this.describedBy = describedBy;
            return (T) this;
        }

        public T resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return (T) this;
        }

        public T add(ResourceGeneratorParameter parameter) {
            parameters.add(parameter);
            return (T) this;
        }

        /**
         * Appends each parameter in turn; more must not be null.
         */
        public T add(Iterable<? extends ResourceGeneratorParameter> more) {
            more.forEach(parameters::add);
            return (T) this;
        }

        public ResourceGeneratorMetadata build() {
            return new ResourceGeneratorMetadata(this);
        }
    }
}
