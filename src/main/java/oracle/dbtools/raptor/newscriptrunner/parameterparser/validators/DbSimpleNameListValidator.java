/*
 * Validates each element of a comma separated parameter with the validatorAssertName query, after
 * the inherited string checks on the whole text.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.util.Service;

/**
 * A comma separated string in which each element must conform to being a valid
 * db name see {@link DbSimpleNameValidator}.
 */
public class DbSimpleNameListValidator extends StringValidator {

	public DbSimpleNameListValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		// StringToTypeList splits the stored value into elements and one query runs per element,
		// so a list of three names costs three round trips. The first element that fails is the
		// one reported.
		for (String value : StringToTypeList(parmValue)) {
			try {
				existsQuery(_conn, "validatorAssertName", Service.handleMixedCase(value, true));
			} catch (SQLException e) {
				throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", value, pName));
			}
		}
	}
}
