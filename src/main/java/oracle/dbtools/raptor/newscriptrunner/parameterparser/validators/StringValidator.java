package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.ArrayList;
import java.util.List;

public class StringValidator extends AbstractValidatorService<String> {
	@Override
	public String getParameter(String parm) {

		// No conversion is done, so a null parm is returned as null.
		return parm; // We have no validation to do.. Just give back the parm
		// on this one
	}

	@Override
	public String parmToString() {

		return parmValue;
	}

	@Override
	public List<String> StringToTypeList(String stringList) {

		List<String> values = new ArrayList<String>(); // No Allowed Values
														// list, but we can
														// append to a List
														// object
		try {
			String[] tempArray;
			// Items are trimmed. Inner empty items stay, but String.split drops trailing empty
			// ones, so "a, ,b," gives [a, "", b].
			tempArray = stringList.split(",");
			for (String val : tempArray) { // Grab each value.. Add to the
											// list
				values.add(val.trim());
			}
			return values;
		}// Could not split the list.. Had an exception
		catch (Exception e) {
			// A null input ends up here and yields null instead of an empty list.
			return null;
		}

	}

}
