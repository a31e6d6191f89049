package oracle.dbtools.http.dispatch;

import java.util.List;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a request whose path and method matched a path template: the template's pattern and the method's
 * handle. The more specific pattern is the better score.
 */
public class MetaDataScore implements DispatchScore, HasRoutePattern, HasCommonMetaData {
    private final CommonMetaData common;
    private final PathTemplateMetaData template;
    private final MethodMetaData method;
    private final List<String> allowedOrigins;

    MetaDataScore(CommonMetaData common, PathTemplateMetaData template, MethodMetaData method,
            List<String> allowedOrigins) {
        this.common = common;
        this.template = template;
        this.method = method;
        this.allowedOrigins = allowedOrigins;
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
    public CommonMetaData common() {
        return common;
    }

    /** @return the object that answers the method */
    public Object handle() {
        return method.handle();
    }

    /** @return the origins allowed to read the resource from a browser; empty: any */
    public Iterable<String> allowedOrigins() {
        return allowedOrigins;
    }

    public CrossOriginSharingPolicy policy() {
        return allowedOrigins.isEmpty() ? CrossOriginSharingPolicy.ANY_ORIGIN
                : CrossOriginSharingPolicy.ALLOWED_ORIGINS;
    }

    @Override
    public String toString() {
        return method.method() + " " + pattern();
    }
}
