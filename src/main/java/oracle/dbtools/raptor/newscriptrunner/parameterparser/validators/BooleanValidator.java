/*
 * Validates boolean parameters, accepting only the words true and false in any case, and
 * optionally limits them to an allowed list.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class BooleanValidator extends AbstractValidatorService<Boolean> {

	@Override
	public Boolean getParameter(String parm) throws ParameterFailedValidationException {
		try {
			// This explicit check rejects words such as "yes" or "1", which Boolean.valueOf would
			// silently read as false.
			if (parm.toLowerCase().equals("true") || parm.toLowerCase().equals("false")) {
				return Boolean.valueOf(parm);
			}
			throw new ParameterFailedValidationException(
					ParmResources.format("BAD_PARM_VALUE", parm, pName, "Boolean"));
		} catch (Exception e) {
			// The rejection above is rethrown unchanged. Anything else, such as a null parm,
			// becomes the same bad value error.
			if (e instanceof ParameterFailedValidationException) {
				throw e;
			}
			throw new ParameterFailedValidationException(
					ParmResources.format("BAD_PARM_VALUE", parm, pName, "Boolean"));
		}
	}

	@Override
	public String parmToString() {
		return Boolean.toString(parmValue);
	}

	@Override
	public List<Boolean> StringToTypeList(String stringList) {
		try {
			String[] tempArray = stringList.split(",");
			for (String bool : tempArray) {
				// parseBoolean reads every entry other than true, in any case, as false, so the
				// list "true, maybe" allows both values.
				allowedValues.add(Boolean.valueOf(Boolean.parseBoolean(bool.trim())));
			}
			return allowedValues;
		} catch (Exception e) {
			return null;
		}
	}
}
