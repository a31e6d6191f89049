/*
 * Validates numeric parameters by parsing them as BigDecimal and checking them against an optional
 * comma separated list of allowed numbers.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.math.BigDecimal;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class BigDecimalValidator extends AbstractValidatorService<BigDecimal> {

	@Override
	public BigDecimal getParameter(String parm) throws ParameterFailedValidationException {
		try {
			// Any text that BigDecimal rejects, such as "1,5" or "abc", becomes a validation error
			// that names the parameter and the expected type.
			return new BigDecimal(parm);
		} catch (Exception e) {
			throw new ParameterFailedValidationException(
					ParmResources.format("BAD_PARM_VALUE", parm, pName, "BigDecimal"));
		}
	}

	@Override
	public String parmToString() {
		return String.valueOf(parmValue);
	}

	@Override
	public List<BigDecimal> StringToTypeList(String stringList) {
		try {
			String[] tempArray = stringList.split(",");
			for (String number : tempArray) {
				// Entries are appended to the existing allowedValues list. One bad entry makes the
				// method return null, and advancedCheck then applies no restriction.
				allowedValues.add(new BigDecimal(number.trim()));
			}
			return allowedValues;
		} catch (Exception e) {
			return null;
		}
	}
}
