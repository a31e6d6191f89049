/*
 * Turns a SQLException into a servlet response error. Its reason, under the key
 * resource.generator.evaluation, is the IdentifierMustBeDeclared message, with the database's
 * error text as its argument. The SQLException is kept as the cause.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

/**
 * The error raised when the SQL of a resource uses a PL/SQL identifier that is not declared (PLS-00201).
 */
public class IdentifierMustBeDeclaredException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only code in the error package raises it.
     */
    IdentifierMustBeDeclaredException(SQLException cause) {
        super(PROBLEM.instance()
                .reason(Reason.of("resource.generator.evaluation",
                        ResourceGeneratorMessages.from("IdentifierMustBeDeclared", cause.getMessage())))
                .exception(cause)
                .build());
    }

    /**
     * Shared by every instance. It is set when the class initialises, before any constructor can
     * run, so declaring it below the constructor does no harm.
     */
    private static final Problem PROBLEM = Problem
            .builder(HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, Problem.AUDIT)
            .build();
}
