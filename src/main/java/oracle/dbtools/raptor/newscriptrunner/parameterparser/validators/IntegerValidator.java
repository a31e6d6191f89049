package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

/**
 * Validator for integer parameters. It also turns a comma-separated string into the list of
 * allowed integer values.
 */
public class IntegerValidator extends AbstractValidatorService<Integer> {

	@Override
	public Integer getParameter(String parm) throws ParameterFailedValidationException {
		try {
			// Any parse failure becomes a validation error that names the parameter. This covers
			// null, text outside the int range, and surrounding spaces such as " 42".
			return Integer.parseInt(parm);
		} catch (Exception e) { // If you cannot parse an Int, then your parm
								// wasn't legit
			throw new ParameterFailedValidationException(ParmResources.format("BAD_PARM_VALUE", parm, pName, "Integer"));

		}

	}

	@Override
	public String parmToString() {
		return String.valueOf(parmValue);
	}

	@Override
	public List<Integer> StringToTypeList(String stringList) {
		try {
			String[] tempArray;
			tempArray = stringList.split(",");
			// Each entry is trimmed and appended to the shared allowedValues list. If one entry
			// fails, the method returns null, but the entries parsed before it stay in the list.
			for (String number : tempArray) { // Grab each number.. Add to the
												// list
				allowedValues.add(Integer.parseInt(number.trim()));
			}
			return allowedValues;
		}// We could not parse out an int.. Had an exception
		catch (Exception e) {
			return null;
		}

	}

}
