package oracle.dbtools.http.dispatch;

import java.util.function.Function;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The score of a request whose path matched a path template that does not answer its method. It is a match, so
 * that the request is answered 405 with the allowed methods rather than 404.
 */
public class AllowedMethodsScore implements DispatchScore, HasAllowedMethods, HasRoutePattern {
    private final CommonMetaData common;
    private final DispatchMetaData metadata;
    private final PathTemplateMetaData template;

    AllowedMethodsScore(CommonMetaData common, DispatchMetaData metadata, PathTemplateMetaData template) {
        this.common = common;
        this.metadata = metadata;
        this.template = template;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    public int compareTo(DispatchScore other) {
        if (!other.isMatch()) {
            return -1;
        }
        return other instanceof HasRoutePattern ? pattern().compareTo(((HasRoutePattern) other).pattern()) : 0;
    }

    @Override
    public RoutePattern pattern() {
        return template.pattern();
    }

    @Override
    public Iterable<String> allowedMethods() {
        return template.methods().keySet();
    }

    /**
     * @param adapter turns the score of the template's GET handler (else its first handler) into another score
     * @return the adapted score; asked for its handler, that score finds the method not allowed
     */
    public DispatchScore adaptGetHandler(Function<DispatchScore, DispatchScore> adapter) {
        MethodMetaData get = template.method("GET");
        if (get == null) {
            get = template.methods().values().iterator().next();
        }
        return adapter.apply(new MetaDataScore(common, template, get, metadata.allowedOrigins()));
    }

    @Override
    public String toString() {
        return "allowed " + template.methods().keySet() + " " + pattern();
    }
}
