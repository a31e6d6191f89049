package oracle.dbtools.rest.resource.generator.object;

import java.sql.SQLIntegrityConstraintViolationException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A change that breaks an integrity constraint (a key, a foreign key, a check) is the client's fault: 400.
 */
final class IntegrityConstraintViolations {
    private IntegrityConstraintViolations() {
    }

    static ServletResponseException handle(SQLIntegrityConstraintViolationException e) {
        // The driver's message becomes the reason text under the key "constraint", and the SQL
        // error is kept as the cause.
        return new BadRequestException(e, Reason.reason("constraint", new TranslatableMessage(e.getMessage())));
    }
}
