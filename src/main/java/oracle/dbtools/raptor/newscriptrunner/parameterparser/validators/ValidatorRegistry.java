/*
 * Holds shared validators in one static map keyed by simple class name, which
 * ValidatorServiceLoader.registerServices fills and callers read by name.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.HashMap;

public class ValidatorRegistry {
	//shared validators by name
	static HashMap<String, AbstractValidatorService<?> > validators=new HashMap<String, AbstractValidatorService<?> >();
	public synchronized static void addValidator(AbstractValidatorService<?> validator){
		// A second validator with the same simple class name replaces the first.
		validators.put(validator.getClass().getSimpleName(),validator);
	}
	public synchronized static HashMap<String, AbstractValidatorService<?> > getAllValidators(){
		return validators;
	}
	public synchronized static AbstractValidatorService<?> getValidator(String className){
		return validators.get(className);
	}
}
