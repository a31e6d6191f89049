/*
 * Finds AbstractValidatorService implementations through java.util.ServiceLoader and copies each
 * one into ValidatorRegistry; getInstance lazily creates the one shared instance that holds the
 * loader.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ValidatorServiceLoader {
	private static ValidatorServiceLoader service;
	private final ServiceLoader<AbstractValidatorService> loader = ServiceLoader.load(AbstractValidatorService.class);

	public static synchronized ValidatorServiceLoader getInstance() {

		if (service == null) {
			service = new ValidatorServiceLoader();
		}
		return service;

	}

	public Iterator<AbstractValidatorService> getIterator() {

		return loader.iterator();

	}
	public void registerServices() {
		// Repeat calls get providers the loader has cached and register them again under the same
		// names.
		Iterator<AbstractValidatorService> validators = loader.iterator();
		while(validators.hasNext()){
			AbstractValidatorService v = validators.next();
			//keep registry of services used in the parser
			ValidatorRegistry.addValidator(v);
		}
	}

}
