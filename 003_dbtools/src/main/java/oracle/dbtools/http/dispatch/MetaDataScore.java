package oracle.dbtools.http.dispatch;

import java.util.List;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a request whose path and method matched a path template: the template's pattern and the method's
 * handle. The more specific pattern is the better score.
 */
public class MetaDataScore extends PathTemplateScore implements HasCommonMetaData {
    private final MethodMetaData method;
    private final List<String> allowedOrigins;

    MetaDataScore(CommonMetaData common, PathTemplateMetaData template, MethodMetaData method,
            List<String> allowedOrigins) {
        super(common, template);
        this.method = method;
        this.allowedOrigins = allowedOrigins;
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
