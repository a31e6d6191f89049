/*
 * Validates a credential name by running the inherited string checks and then the
 * validatorExistsCredential query on the current connection.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.util.Service;

public class DbCredentialValidator extends StringValidator {

	public DbCredentialValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		try {
			// The name goes through handleMixedCase and is then wrapped in double quotes before it
			// is bound as VALUE. A SQLException becomes a bad value error, while a null connection
			// still raises ConnectionNotValidException.
			existsQuery(_conn, "validatorExistsCredential",
					Service.quoteIdentifier(Service.handleMixedCase(parmValue, true), '"'));
		} catch (SQLException e) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

}
