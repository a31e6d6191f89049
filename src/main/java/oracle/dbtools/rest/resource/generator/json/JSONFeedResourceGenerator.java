/*
 * Registers a JSON feed generator under "json/query;type=feed" with page-offset pagination, unlike
 * the item-offset pagination of the collection generator. All request handling is inherited from
 * JSONQueryResourceGenerator. This class only supplies LegacyFeedResource as the generator given
 * to that parent.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;

/**
 * Generates RESTful JSON feed resources.
 *
 */
@Provides
@Named("json/query;type=feed")
@ResourceGeneratorDescription(label = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_FEED_LABEL"),
    description = @TranslatableText(type = ResourceGeneratorMessages.class, id = "JSON_FEED_DESCRIPTION"),
    example = "select e.empno, e.empno, e.ename from emp e")
@ResourceGeneratorPagination(PaginationStrategy.PAGE_OFFSET)
public class JSONFeedResourceGenerator
    extends
    JSONQueryResourceGenerator
    implements
    ResourceGenerator {

    /**
     * Defines a constructor for use by dependency injection.
     * 
     * @param jdbc JDBC resources.
     * @param generator The feed resource generator.
     * @param pagination The pagination strategy.
     */
    @Inject
    JSONFeedResourceGenerator(
        JDBCResources jdbc,
        LegacyFeedResource generator,
        Pagination pagination) {
        // The LegacyFeedResource is passed as the parent's generator argument, which is what makes
        // this a feed rather than a plain query.
        super(jdbc, generator, pagination);
    }
}
