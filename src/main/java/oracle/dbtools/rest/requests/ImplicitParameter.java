package oracle.dbtools.rest.requests;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;

/**
 * The parameters a handler may bind without declaring them: the signed-in user, the request's content type and
 * body, and the status code and location the handler may set.
 */
public enum ImplicitParameter {
    /**
     * The names are the bind names a statement uses, e.g. :current_user.
     */
    CURRENT_USER("current_user", false),
    CONTENT_TYPE("content_type", false),
    BODY("body", false),
    BODY_TEXT("body_text", false),
    /** set by the handler: the HTTP status of the response */
    STATUS_CODE("status_code", true),
    /** set by the handler: where the client is sent (Location header) */
    FORWARD_LOCATION("forward_location", true);

    private final String parameterName;
    /**
     * True for the values the handler sets; only these become OUT binds.
     */
    private final boolean outbound;

    ImplicitParameter(String parameterName, boolean outbound) {
        this.parameterName = parameterName;
        this.outbound = outbound;
    }

    public String parameterName() {
        return parameterName;
    }

    /** @return the outbound implicit parameters the statement binds, as OUT parameters */
    public static Iterable<ResourceGeneratorParameter> outbound(Statement statement) {
        List<ResourceGeneratorParameter> parameters = new ArrayList<>();
        // Follows declaration order, so status_code comes before forward_location.
        for (ImplicitParameter implicit : values()) {
            if (implicit.outbound && statement.usesParameter(implicit.parameterName)) {
                // status_code is bound as an Integer, the others as String.
                parameters.add(ResourceGeneratorParameterImpl.builder().name(implicit.parameterName)
                        .access(ParameterAccess.OUT)
                        .type(implicit == STATUS_CODE ? Integer.class : String.class).build());
            }
        }
        return parameters;
    }
}
