/*
 * Runtime annotation that ResourceGenerators reads off a generator class to find its paging
 * strategy; a class without it is treated as not paginated.
 */
package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * How a resource generator pages its rows.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorPagination {
    PaginationStrategy value();
}
