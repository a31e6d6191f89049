/*
 * Narrows integer parameter checking: parsing comes from IntegerValidator, and advancedCheck adds
 * a sign test that runs after the base class's own advanced check.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class PositiveIntegerValidator extends IntegerValidator {
	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		// Zero passes this test, so the accepted range is 0 and up.
		if (parmValue < 0) { // Negative values are rejected
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));

		}
	}

}
