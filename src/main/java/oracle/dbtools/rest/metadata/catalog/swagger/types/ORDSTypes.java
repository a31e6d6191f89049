/*
 * Maps database column type names to OpenAPI schema fragments and gives yes/no answers about
 * parameters by their paramType. normalizeComplexType folds detailed names such as "INTERVAL
 * DAY(2) TO SECOND(6)" into the short names that handleComplexOutType dispatches on.
 * handleComplexOutType then writes one complete schema object per call. DVTypes overrides
 * handleComplexOutType with a different shape for intervals.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
@Provides
public class ORDSTypes {
    public boolean isExcludedComplexType(String type) {
        // Matching ignores case, and a null name returns false because equalsIgnoreCase(null) is
        // false.
        return "BFILE".equalsIgnoreCase(type) || "NBLOB".equalsIgnoreCase(type);
    }
    
    public boolean isExcludedComplexType(Parameter parameter) {
        return isExcludedComplexType(parameter.paramType);
    }

    public boolean isSimpleType(Parameter parameter) {
        // A null paramType counts as simple. It is tested last, but the earlier equalsIgnoreCase
        // calls return false for null rather than throwing.
        return "INT".equalsIgnoreCase(parameter.paramType) || 
               "DOUBLE".equalsIgnoreCase(parameter.paramType) || 
               "STRING".equalsIgnoreCase(parameter.paramType) || 
               "BOOLEAN".equalsIgnoreCase(parameter.paramType) ||
               parameter.paramType == null;
    }

    // if type is timestamp or date we can further ensure that it always matches date-time, even though
    // this might ignore the actual jdbc type of the field
    public String getSimpleTypePattern(String ordsType) {
        if(ordsType == null) {
            return null;
        }

        // The returned regex requires a date, "T", a time with seconds, an optional fraction, and
        // a zone of Z or ±hh:mm, so a value without a zone fails it. Every other type gets null.
        if(ordsType.toUpperCase().startsWith("TIMESTAMP") || "date".equalsIgnoreCase(ordsType)) {
            return "^\\d{4}-[01]\\d-[0123]\\dT[012]\\d:[0-5]\\d:[0-5]\\d(.\\d+)?(Z|([-+][012]\\d:[0-5]\\d))$";
        }
        return null;
    }

    public void handleComplexOutType(JSONWriter json, String type) {
        // Interval types are described as objects with integer fields: day-second as HOURS,
        // MINUTES, SECONDS and NANOS, and year-month as YEARS and MONTHS. Each branch opens and
        // closes its own object, so every call writes one complete value.
        if("INTERVALDS".equalsIgnoreCase(type) || "DSINTERVAL".equalsIgnoreCase(type)) {
            json.startObject();
                json.propertyName("properties");
                json.startObject();
                    json.propertyName("HOURS");
                    json.startObject();
                        json.property("type", "integer");
                    json.endObject();
                    json.propertyName("MINUTES");
                    json.startObject();
                        json.property("type", "integer");
                    json.endObject();
                    json.propertyName("SECONDS");
                    json.startObject();
                        json.property("type", "integer");
                    json.endObject();
                    json.propertyName("NANOS");
                    json.startObject();
                        json.property("type", "integer");
                    json.endObject();
                json.endObject();
            json.endObject();			
        }
        else if("INTERVALYM".equalsIgnoreCase(type) || "YMINTERVAL".equalsIgnoreCase(type)) {
            json.startObject();
                json.propertyName("properties");
                json.startObject();
                json.propertyName("YEARS");
                json.startObject();
                    json.property("type", "integer");
                json.endObject();
                json.propertyName("MONTHS");
                json.startObject();
                    json.property("type", "integer");
                json.endObject();
                json.endObject();
            json.endObject();
        }		
        else if("NUMBER".equalsIgnoreCase(type)) {
            json.startObject();
                json.property("type", "number");
            json.endObject();
        }
        else if("DATE".equalsIgnoreCase(type) || type.startsWith("TIMESTAMP")) {
            json.startObject();
                json.property("type", "string");
                json.property("format", "date-time");
                // getSimpleTypePattern returns a non-null regex for every name that reaches this
                // branch, because it tests the same DATE and TIMESTAMP cases, ignoring case.
                json.property("pattern", getSimpleTypePattern(type));

                getSimpleTypePattern(type);
            json.endObject();
        }
        else if("VARCHAR2".equalsIgnoreCase(type)) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if("VARCHAR".equalsIgnoreCase(type)) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if(type.startsWith("ANY")) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }		
        else if(type.endsWith("BLOB")) {
            json.startObject();
                json.property("type", "string");
                json.property("format", "byte");
            json.endObject();
        }
        else if(type.endsWith("CLOB")) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if(type.endsWith("LOB")) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if(type.endsWith("BFILE")) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if(type.endsWith("RAW")) {
            json.startObject();
                json.property("type", "string");
                json.property("format", "byte");
            json.endObject();
        }		
        else if(type.endsWith("DOUBLE") || type.endsWith("FLOAT")) {
            json.startObject();
                json.property("type", "number");
            json.endObject();
        }
        else if("CHAR".equalsIgnoreCase(type)) {
            json.startObject();
                json.property("type", "string");
            json.endObject();
        }
        else if("JSON".equalsIgnoreCase(type)) {
            json.startObject();
            json.endObject();		
        }
        else {		
            json.startObject();
                // assume that string is a serialization type for anything else...
                json.property("type", "string");
            json.endObject();	
        }
    }
    
    /**
     * Only upper-case inputs are folded. "INTERVAL YEAR(2) TO MONTH" gives "INTERVALYM", "INTERVAL
     * DAY(2) TO SECOND(6)" gives "INTERVALDS", and "TIMESTAMP(6) WITH TIME ZONE" gives
     * "TIMESTAMP". Anything else, including "DATE", is returned unchanged. YEAR is tested before
     * DAY.
     */
    public String normalizeComplexType(String type) {
        if (type == null) {
            return null;
        }
        if (type.startsWith("INTERVAL") && type.contains("YEAR")) {
            return "INTERVALYM";
        } else if (type.startsWith("INTERVAL") && type.contains("DAY")) {
            return "INTERVALDS";
        } else if (type.startsWith("TIMESTAMP")) {
            return "TIMESTAMP";
        } else {
            return type;
        }
    }
}
