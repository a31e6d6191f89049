package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * What the scores of a request whose path matched a path template share: they are matches, ordered by the
 * template's pattern, the more specific first.
 */
abstract class PathTemplateScore implements DispatchScore, HasRoutePattern {
    final DispatchMetaData common;
    final PathTemplateMetaData template;

    PathTemplateScore(DispatchMetaData common, PathTemplateMetaData template) {
        this.common = common;
        this.template = template;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    public int compareTo(DispatchScore other) {
        // Any match sorts before a non-match.
        if (!other.isMatch()) {
            return -1;
        }
        // Two pattern scores are ordered by their patterns; against a match without a pattern they
        // count as equal.
        return other instanceof HasRoutePattern ? pattern().compareTo(((HasRoutePattern) other).pattern()) : 0;
    }

    @Override
    public RoutePattern pattern() {
        return template.pattern();
    }
}
