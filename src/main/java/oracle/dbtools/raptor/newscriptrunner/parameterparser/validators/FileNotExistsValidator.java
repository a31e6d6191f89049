/*
 * Validates that a parameter names a path that does not yet exist, after the inherited string
 * checks.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class FileNotExistsValidator extends StringValidator {

	public FileNotExistsValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		try {
			// Unlike the exists check, this path is not resolved, and Files.exists follows links
			// by default, so a dangling symbolic link counts as absent.
			Path file = Paths.get(parmValue);
			if (Files.exists(file)) {
				throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
			}
		} catch (Exception e) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

}
