package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The score of a request that matched a handler of a REST module.
 */
public interface ResourceHandlerScore extends DispatchScore, HasRoutePattern, HasCommonMetaData {
    /** @return what the module's templates share */
    @Override
    CommonMetaData common();

    /**
     * @return the score of the handler of the request's method
     * @throws MethodNotAllowedException when the template does not answer the method
     */
    ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;

    /**
     * The pattern of the template the request matched.
     */
    @Override
    RoutePattern pattern();

    /**
     * What the generator of the handler's source type needs to answer. It is read from the score
     * that handler() returned.
     */
    ResourceGeneratorMetadata resourceGeneratorMetadata();
}
