package oracle.dbtools.http.dispatch;

import java.util.function.Function;

import oracle.dbtools.dispatch.DispatchScore;

/**
 * The score of a request whose path matched a path template that does not answer its method. It is a match, so
 * that the request is answered 405 with the allowed methods rather than 404.
 */
public class AllowedMethodsScore extends PathTemplateScore implements HasAllowedMethods {
    AllowedMethodsScore(DispatchMetaData common, PathTemplateMetaData template) {
        super(common, template);
    }

    @Override
    public Iterable<String> allowedMethods() {
        // The keys are upper-cased names; HEAD is listed only when declared, though GET answers
        // it.
        return template.methods().keySet();
    }

    /**
     * @param adapter turns the score of the template's GET handler (else its first handler) into another score
     * @return the adapted score; asked for its handler, that score finds the method not allowed
     */
    public DispatchScore adaptGetHandler(Function<DispatchScore, DispatchScore> adapter) {
        // GET is preferred; without it, any one handler is taken, as the copied map has no set
        // order. A template with no methods throws here.
        MethodMetaData get = template.method("GET");
        if (get == null) {
            get = template.methods().values().iterator().next();
        }
        return adapter.apply(new MetaDataScore(common, template, get));
    }

    @Override
    public String toString() {
        return "allowed " + template.methods().keySet() + " " + pattern();
    }
}
