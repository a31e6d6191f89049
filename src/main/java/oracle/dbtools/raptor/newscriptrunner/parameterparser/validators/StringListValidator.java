package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

/**
 * Accepts a comma-separated value where every item must be one of the allowed values.
 */
public class StringListValidator extends StringValidator {
	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		// Every value in the list must match one of the allowed values
		if (this.allowedValues != null && this.allowedValues.size() >= 1) {
			// Matching ignores case, and the first item with no match fails the whole list. A null
			// or empty allowed list skips this check entirely.
			for (String value : StringToTypeList(this.parmValue)) {
				boolean fail = true;
				for (String good : this.allowedValues) {
					if (value.equalsIgnoreCase(good)) {
						fail = false; // If we are good, then mark it as such..
					}
				}

				if (fail) { // We have an invalid parm in the list...
					throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", value, pName));

				}
			}
		}
	}

}
