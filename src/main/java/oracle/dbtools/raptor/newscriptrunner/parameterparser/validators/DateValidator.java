/*
 * Validates date parameters with a SimpleDateFormat built from dateFmtStr, and formats the stored
 * Date back with that same pattern.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class DateValidator extends AbstractValidatorService<Date> {

	@Override
	public Date getParameter(String parm) throws ParameterFailedValidationException {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFmtStr);
			String dateStr = parm.trim().replaceAll("^\"|\"$", "");
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over. For
			// example, month 13 with pattern "MM" becomes January of the next year.
			return dateFormat.parse(dateStr);
		} catch (Exception e) {
			throw new ParameterFailedValidationException(
					ParmResources.format("BAD_PARM_VALUE", parm, pName, "Bad date format " + this.dateFmtStr));
		}
	}

	@Override
	public String parmToString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFmtStr);
		return dateFormat.format(parmValue);
	}

	@Override
	public List<Date> StringToTypeList(String stringList) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFmtStr);
		try {
			String[] tempArray = stringList.split(",");
			for (String date : tempArray) {
				// Unlike getParameter, these entries are not stripped of double quotes. Any entry
				// that cannot be parsed makes the method return null.
				allowedValues.add(dateFormat.parse(date.trim()));
			}
			return allowedValues;
		} catch (Exception e) {
			return null;
		}
	}
}
