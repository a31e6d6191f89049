/*
 * Validates a file system directory parameter by making sure the directory exists, creating it
 * when needed, after the inherited string checks.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.util.Service;

/**
 * File system directory name.
 */
public class DirectoryValidator extends StringValidator {

	public DirectoryValidator() {
		super();
	}

	@Override
	public void advancedCheck() throws ParameterFailedValidationException, ConnectionNotValidException {
		super.advancedCheck();
		try {
			// createDirectories also creates any missing parent directories, so validation changes
			// the file system. If the path names an existing regular file, the resulting
			// IOException is reported as a bad value.
			Files.createDirectories(Paths.get(Service.cleanFileName(parmValue))).toRealPath();
		} catch (IOException e) {
			throw new ParameterFailedValidationException(ParmResources.format("BAD_VAL_PARM", parmValue, pName));
		}
	}

}
