/*
 * Writes an OpenAPI schema object for a database column type name through a JSONWriter, as a
 * subclass of ORDSTypes that describes interval types as pattern-checked strings rather than
 * nested objects. The two-argument override passes null properties. The three-argument form
 * upper-cases the name, opens one object, and writes type and format in the first branch that
 * matches. It then copies supported extended properties from a JsonObject into the same object
 * before closing it. The validate methods type-check those values and throw OpenAPIException on a
 * mismatch.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;

public class DVTypes extends ORDSTypes {

    /**
     * Accepts either of two forms. The first is a duration of number-unit pairs, such as "P1Y2M"
     * (Y, M, D or W before the T) or "PT5H30M" (H, M or S after the T), where each number may
     * carry one decimal digit, as in "PT1.5H". The second is "P" plus four-two-two digits, then
     * "T" and hh:mm:ss. Both interval families share this pattern, so it does not tell day-second
     * values from year-month ones.
     */
    public static final String INVTERVAL_PATTERN = "^P(((\\d+((\\.|\\,)\\d)?)(Y|M|D|W){0,1})*)?(T{1})?(((\\d+((\\.|\\,)\\d)?)(H|M|S){1})*)?$|^P\\d{4}-\\d{2}-\\d{2}T(\\d{2}:\\d{2}:\\d{2})$";

    @Override
    public void handleComplexOutType(JSONWriter json, String type) {
        // No extended properties are written on this path, because writeExtendedProperties returns
        // at once when properties is null.
        handleComplexOutType(json, type, null);
    } 	
	
    public void handleComplexOutType(JSONWriter json, String type, JsonObject properties) {
        if(type == null) {
            return;
        }
        // Upper-casing matters only for the startsWith and endsWith tests below, since the
        // equality tests ignore case anyway; for example, "timestamp(6)" becomes "TIMESTAMP(6)"
        // and reaches the date-time branch.
        String uppperType = type.toUpperCase();
        // Each branch opens the object and leaves it open. The single endObject at the end closes
        // it after the extended properties are written, so a new branch must not close the object
        // itself.
        if("STRING".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        }
        else if("BOOLEAN".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "boolean");
        }
        else if("NULL".equalsIgnoreCase(uppperType)) {
            // NULL becomes a nullable integer, and writeExtendedProperties skips every property
            // for this type.
            json.startObject();
            json.property("type", "integer");
            json.propertyName("nullable");
            json.value(true);
        }
        else if("NUMBER".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
        }
        else if("INTEGER".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "integer");
        }
        else if("LONG".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "integer");
            json.property("format", "int64");
        }
        else if("DOUBLE".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
        }
        else if("FLOAT".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        }		
        else if("INTERVALDS".equalsIgnoreCase(uppperType) || "DSINTERVAL".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        }
        else if("INTERVALYM".equalsIgnoreCase(uppperType) || "YMINTERVAL".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        }
        else if("DATE".equalsIgnoreCase(uppperType) || uppperType.startsWith("TIMESTAMP")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "date-time");
        }
        else if("VARCHAR2".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        }
        else if("VARCHAR".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        }
        else if(uppperType.startsWith("ANY")) {
            json.startObject();
            json.property("type", "string");
        }
        else if("BINARY".equalsIgnoreCase(uppperType)) {
        	json.startObject();
        	json.property("type", "string");
        	json.property("format", "byte");
        }
        else if("BINARYDOUBLE".equalsIgnoreCase(uppperType)) {
        	json.startObject();
        	json.property("type", "number");
        	json.property("format", "double");
        }
        else if("BINARYFLOAT".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        }
        else if("BFILE".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        }
        else if(uppperType.endsWith("BLOB")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        }
        else if(uppperType.endsWith("CLOB")) {
            json.startObject();
            json.property("type", "string");
        }
        else if(uppperType.endsWith("LOB")) {
            json.startObject();
            json.property("type", "string");
        }
        else if(uppperType.endsWith("BFILE")) {
            json.startObject();
            json.property("type", "string");
        }
        else if(uppperType.endsWith("RAW")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        }
        else if("CHAR".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        }
        else if("JSON".equalsIgnoreCase(uppperType)) {
            json.startObject();
        }
        else {		
            json.startObject();
            // assume that string is a serialization type for anything else...
        	json.property("type", "string");		
        }
        // Passes the upper-cased name, so the type comparisons in writeExtendedProperties see
        // "DATE" even when "date" was passed in.
        writeExtendedProperties(json, uppperType, properties);
        json.endObject();	        	
    }

    /**
     * Copies recognised keys from properties into the schema object that is already open.
     * Unrecognised keys are ignored. Keys are matched without regard to case but written as
     * spelled in the input; for example, {"minimum":1,"maxLength":10} on NUMBER yields
     * "minimum":1,"maxLength":10.
     */
    private void writeExtendedProperties(JSONWriter json, String type, JsonObject properties) {
   		if("NULL".equalsIgnoreCase(type) || properties == null) {
   			return;
   		}
    	
    	Iterator<Map.Entry<String,JsonValue>> iter = properties.entrySet().iterator();
    	
    	while(iter.hasNext()) { // write out each extended property as part of the field
    		Map.Entry<String,JsonValue> entry = iter.next();
    		String key = entry.getKey();
    		JsonValue value = entry.getValue();
    		
    		boolean isSimpleRanged = "minimum".equalsIgnoreCase(key) || "maximum".equalsIgnoreCase(key);
    		boolean isNumericalProperty = "minLength".equalsIgnoreCase(key) || "maxLength".equalsIgnoreCase(key) || "multipleOf".equalsIgnoreCase(key) || isSimpleRanged;
    		boolean isExclusiveProperty = "exclusiveMinimum".equalsIgnoreCase(key) || "exclusiveMaximum".equalsIgnoreCase(key);
    		boolean isStringProperty = "pattern".equalsIgnoreCase(key) || "format".equalsIgnoreCase(key);
    		// Date and interval types are matched by substring, so "DSINTERVAL", "INTERVALYM" and
    		// any TIMESTAMP variant all count. For these types, minLength, maxLength and
    		// multipleOf are still written.
    		boolean isDateType = type.contains("INTERVAL") || "DATE".equals(type) || type.contains("TIMESTAMP");

    		if(isNumericalProperty) {
    			if(isDateType && isSimpleRanged) {
    				// simple ranged properties are skipped for date and interval types
    				continue;
    			}
    			// Throws before anything is written for this key, so the cast on the next line
    			// runs only on a JSON number.
    			validateNumericExtendedProperty(key, value);
    			JsonNumber numericValue = (JsonNumber)value;
    	     	json.propertyName(key);
    	     	json.value(numericValue.numberValue());    				
    		}
    		else if(isExclusiveProperty) {
    			if(isDateType) {
    				continue;
    			}
    			validateExclusiveExtendedProperty(key, value);
    			JsonNumber numericValue = (JsonNumber)value;
    			// An exclusive bound is written as the bound itself plus a boolean flag, the form
    			// OpenAPI 3.0 expects; for example, {"exclusiveMinimum":5} becomes
    			// "minimum":5,"exclusiveMinimum":true.
    			if("exclusiveMinimum".equalsIgnoreCase(key)) {
    				json.propertyName("minimum");
         			json.value(numericValue.numberValue());        				
    			}
    			else {
    				json.propertyName("maximum");
         			json.value(numericValue.numberValue());        				
    			}  			
     			json.propertyName(key);
     			json.value(true);
    		}
    		else if(isStringProperty) {
    			// pattern and format apply only to these four exact names. For any other type,
    			// including NCLOB and CHAR, they are skipped without an error.
    			boolean isStringFamilyType = "STRING".equalsIgnoreCase(type) || "CLOB".equalsIgnoreCase(type) || "VARCHAR".equalsIgnoreCase(type) || "VARCHAR2".equalsIgnoreCase(type);
    			if(!isStringFamilyType) {
    				continue;
    			}
    			validateStringExtendedProperty(type, key, value);
    			JsonString stringValue = (JsonString)value;
     			json.property(key, stringValue.getChars());
     		}
    	}
    } 	
    
 	/**
 	 * Exclusive bounds follow the same rule as the numeric ones: the value must be a JSON number.
 	 */
 	private void validateExclusiveExtendedProperty(String propertyName, JsonValue propertyValue) {
  		validateNumericExtendedProperty(propertyName, propertyValue);
  	}

     // numeric properties must be given as JSON numbers
     private void validateNumericExtendedProperty(String propertyName, JsonValue propertyValue) {
        // Value types are compared by enum, so a numeric string such as "5" is rejected, and the
        // exception names the actual type, for example STRING.
        if(!JsonValue.ValueType.NUMBER.equals(propertyValue.getValueType())) {
           	throw OpenAPIException.invalidNumericExtendedPropertyValue(propertyName, propertyValue.getValueType().name());
        }	 		
     }

     /**
      * First rejects the key for types outside the string family, then rejects a value that is not
      * a string. The type names checked here are the same as the filter in
      * writeExtendedProperties.
      */
     private void validateStringExtendedProperty(String type, String propertyName, JsonValue propertyValue) {
        if(!("STRING".equalsIgnoreCase(type) || "CLOB".equalsIgnoreCase(type) || "VARCHAR".equalsIgnoreCase(type) || "VARCHAR2".equalsIgnoreCase(type))) {
           	throw OpenAPIException.invalidExtendedPropertyForType(propertyName, type);
        }
	 		
        if(!JsonValue.ValueType.STRING.equals(propertyValue.getValueType())) {
           	throw OpenAPIException.invalidStringExtendedPropertyValue(propertyName, propertyValue.getValueType().name());
        }			
     }    
}
