package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a request whose path and method matched a path template: the template's pattern and the method's
 * handle. The more specific pattern is the better score.
 */
public class MetaDataScore extends PathTemplateScore implements HasCommonMetaData {
    private final MethodMetaData method;

    MetaDataScore(DispatchMetaData common, PathTemplateMetaData template, MethodMetaData method) {
        super(common, template);
        this.method = method;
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
        // An empty list means any origin, not none.
        return common.allowedOrigins();
    }

    public CrossOriginSharingPolicy policy() {
        // Empty gives ANY_ORIGIN; one or more listed origins give ALLOWED_ORIGINS.
        return common.allowedOrigins().isEmpty() ? CrossOriginSharingPolicy.ANY_ORIGIN
                : CrossOriginSharingPolicy.ALLOWED_ORIGINS;
    }

    @Override
    public String toString() {
        // Method first, then the pattern, e.g. "GET " followed by the pattern's text.
        return method.method() + " " + pattern();
    }
}
