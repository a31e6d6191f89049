/*
 * Validates that a parameter names an existing file system entry, after the inherited string
 * checks.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;

public class FileExistsValidator extends StringValidator {

	public FileExistsValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		try {
			// toRealPath resolves links and throws NoSuchFileException, an IOException, when the
			// path does not exist. So the catch below is where a missing file is normally
			// reported.
			Path file = Paths.get(parmValue).toRealPath();
			if (!Files.exists(file)) {
				throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
			}
		} catch (IOException e) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

}
