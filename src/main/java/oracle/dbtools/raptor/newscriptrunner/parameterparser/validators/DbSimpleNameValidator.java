package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.util.Service;

/**
 * Tests if a particular name is a simple SQL identifier with no qualifier,
 * for example a column name or an object name.
 */

public class DbSimpleNameValidator extends StringValidator {

	public DbSimpleNameValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		try {
			// A SQLException from the name query becomes a bad-value error naming parmValue.
			// ConnectionNotValidException from a missing or closed connection is passed on
			// unchanged.
			existsQuery(_conn, "validatorAssertName", Service.handleMixedCase(parmValue, true));
		} catch (SQLException e) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}
}
