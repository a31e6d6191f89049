/*
 * Validates date and time parameters with a java.time pattern taken from dateFmtStr. Each parsed
 * value is converted to java.util.Date, and parmToString formats it back with the same pattern.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class DateTimeValidator extends AbstractValidatorService<Date> {

	@Override
	public Date getParameter(String parm) throws ParameterFailedValidationException {
		try {
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(this.dateFmtStr);
			String dateStr = parm.replaceAll("^\"|\"$", "");
			// LocalDateTime.parse needs the pattern to supply both date and time fields. A
			// date-only pattern fails here and is reported as a bad date format.
			LocalDateTime localdatetime = LocalDateTime.parse(dateStr, dateFormat);
			// Timestamp.valueOf reads the local date-time in the JVM default time zone, and
			// parmToString reverses this through ZoneId.systemDefault.
			Timestamp timestamp = Timestamp.valueOf(localdatetime);
			return new Date(timestamp.getTime());
		} catch (Exception e) {
			throw new ParameterFailedValidationException(
					ParmResources.format("BAD_PARM_VALUE", parm, pName, "Bad date format " + this.dateFmtStr));
		}
	}

	@Override
	public String parmToString() {
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(this.dateFmtStr);
		return dateFormat.format(parmValue.toInstant().atZone(ZoneId.systemDefault()));
	}

	@Override
	public List<Date> StringToTypeList(String stringList) {
		try {
			String[] tempArray = stringList.split(",");
			for (String date : tempArray) {
				// Allowed entries go through getParameter, so they must match the same pattern.
				// Any entry that fails makes the method return null.
				allowedValues.add(getParameter(date.trim()));
			}
			return allowedValues;
		} catch (Exception e) {
			return null;
		}
	}
}
