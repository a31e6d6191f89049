package oracle.dbtools.rest.metadata.catalog.swagger.processors;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Set;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;
import oracle.dbtools.rest.metadata.catalog.swagger.types.DVTypes;

/**
 * Transforms a Duality Views JSON Schema into its swagger representation
 */
public class DualityViewsSchemaProcessor {

    private final JSONStreams jsonStreams;

    /* A map between the Oracle Types and the Swagger Types */
    private final DVTypes dvTypes;
    
    /* Constant values for the property names in the JSON request */
    static final String SQL_OBJECT_IDENTIFIER = "sqlObjectName";
    static final String PROPERTIES_NAME = "properties";
    static final String PROPERTY_TYPE = "type";
    static final String PROPERTY_EXTENDED_TYPE = "extendedType";
    static final String ITEMS_IDENTIFIER = "items";
    static final String ANYOF_IDENTIFIER="anyOf";
    static final String OBJECT_IDENTIFIER="object";
    static final String ARRAY_IDENTIFIER="array";

    @Inject
    public DualityViewsSchemaProcessor(JSONStreams jsonStreams){
      this.jsonStreams = jsonStreams;
      dvTypes = new DVTypes();
    }       
    
    //Implementation is not injection enabled.
    public DualityViewsSchemaProcessor(){
      // For use without injection; builds its own streams provider.
      this.jsonStreams = new JSONStreamsProvider();
      dvTypes = new DVTypes();
    }
    

    /**
     * Transform the sql schema to json stream
     * 
     * @param inputRawJSON
     *            The input raw JSON that comes from a POST of a Duality Views Schema
     * @return the swagger json representation
     * @throws IOException 
     */
    public String transform(String inputRawJSON) throws IOException{
      return transform(inputRawJSON, false);
    }
    
    /**
     * Overloaded method that enables a flag for displaying etag and id columns
     * 
     * @param inputRawJSON
     * @param includeVirtualColumns
     * @throws IOException 
     */
    public String transform(String inputRawJSON, boolean includeVirtualColumns) throws IOException{
      String transformedJSON = "";
      OutputStream os = new ByteArrayOutputStream();
      JSONWriter json = jsonStreams.jsonWriter(os);
      // Flush before reading the buffer, or output still held by the writer would be missing.
      append(inputRawJSON,json, includeVirtualColumns);
      json.flush();
      transformedJSON = os.toString();
      return transformedJSON;
    }
    
    /**
     * Use the JsonWriter with an existing stream of data and appends the schema representation
     *
     * @param inputRawJSON
     * @param json
     */
    public void append(String inputRawJSON, JSONWriter json, boolean includeVirtualColumns){
        // Null or empty input writes nothing, leaving the caller's writer untouched.
        if(inputRawJSON == null || "".equals(inputRawJSON)){
            return;
        }
        //Instantiate the Reader
        JsonReader reader = toJSON(inputRawJSON);
        //Read the root object
        JsonObject rootObject = reader.readObject();
        
        // Output shape: {"employee_dv": {"properties": {...}}}, where the inner object is the
        // value of the name written by processSqlIdentifiers.
        json.startObject();
        
                
        //Get the SQL Object name i.e. employee_dv
        processSqlIdentifiers(rootObject, json);
        
        json.startObject();
        //Go through and convert the properties object
        processSqlProperties(rootObject,json,includeVirtualColumns);
        
        json.endObject();
        json.endObject();
    }
    
    public String append(String identifier, String inputRawJSON, JSONWriter json){
      return append(identifier,inputRawJSON,json,false);
    }

    /**
     * Writes identifier: {"properties": {...}} into an object the caller already has open. Returns
     * "" and writes nothing for null or empty input.
     */
    public String append(String identifier, String inputRawJSON, JSONWriter json, boolean includeVirtualColumns){
      if(inputRawJSON == null || "".equals(inputRawJSON)){
        return "";
      }
      //Instantiate the Reader
      JsonReader reader = toJSON(inputRawJSON);
      //Read the root object
      JsonObject rootObject = reader.readObject();
      
      json.propertyName(identifier);
      json.startObject();
      processSqlProperties(rootObject, json, includeVirtualColumns);
      json.endObject();
      
      return identifier;
      
    }
    
    /**
     * Get and set the SQL Object Name
     * So as to represent this as a JSON Schema we need to take the SQL Object Name and treat as a JSON object and write a property
     * This method 'matches' JSON Schema syntax for the sqlObjectName attribute. 
     *
     * @param root
     * @param json
     */
    private void processSqlIdentifiers(JsonObject root, JSONWriter json){
        // A missing sqlObjectName comes back as "" and fails validation.
        String identifier = getStringProperty(root, SQL_OBJECT_IDENTIFIER);
        //Validate
        boolean valid=areParamsValid(identifier);
        if( !valid ){
          // The root object is already open on the writer when this throws.
          throw OpenAPIException.invalidJSONSchemaSQLObjectName();
        }
        json.propertyName(identifier);

    }
    
    /**
     * Process and write out property values
     *
     * @param root
     * @param json
     */
    private void processSqlProperties(JsonObject root, JSONWriter json, boolean includeVirtualColumns ){
        //Get the JSON properties from the JSON
        JsonObject propertiesObject = root.getJsonObject(PROPERTIES_NAME);
      
        //Better have a properties object
        if(propertiesObject == null){
          // Thrown before "properties" is written, so nothing partial is emitted for this level.
          throw OpenAPIException.invalidJSONSchemaPropertiesProperty();
        }
        
        Set<String> propertyKeys = propertiesObject.keySet();
        json.propertyName(PROPERTIES_NAME);
        json.startObject();
        
        for(String property: propertyKeys){
            // Every property value must be a JSON object; getJsonObject throws ClassCastException
            // otherwise.
            JsonObject jsonObject = propertiesObject.getJsonObject(property);
            // Only the presence of extendedType decides scalar versus object/array; "type" is not
            // consulted here.
            if(isScalarProperty(jsonObject)){
                handleScalar(property, jsonObject, json);
            }else{
                handleComplex(property, jsonObject, json, includeVirtualColumns);
            }
        }
        
        // The flag is passed down through handleComplex, so nested objects and object array items
        // get _etag and _id too.
        if (includeVirtualColumns) {
          processVirtualColumns(json);
        }
        json.endObject();
    }
    
    /**
     * Process and write out virtual columns properties
     * 
     * @param json - swagger representation
     */
    private void processVirtualColumns(JSONWriter json) {
      json.propertyName("_etag");
      json.startObject();
      json.property("type", "string");
      json.endObject();
      
      json.propertyName("_id");
      json.startObject();
      json.property("type", "string");
      // Written as the string "true", not a JSON boolean.
      json.property("x-ords-primary-key", "true");
      json.endObject();
    }    
    
    /**
     * Process and write out items properties, clearly these only matter with a JSON array
     * 
     * @param root
     * @param json
     * @param includeVirtualColumns 
     */
    private void processSqlItems(JsonObject root, JSONWriter json, boolean includeVirtualColumns ){
        JsonObject itemsObject = root.getJsonObject(ITEMS_IDENTIFIER);
        //This may not have an item array in which case we skip this bit
        if(itemsObject == null){
          return;
        }
        
        json.propertyName(ITEMS_IDENTIFIER);
        json.startObject();
        
        
        if(isScalarProperty(itemsObject)){
            //In this case no target property so pass in null
            //as in: "items":{ "type": "integer","extendedType": "NUMBER"}
            handleScalar(null,itemsObject, json);
        }else{
            // With no name, an object item is not wrapped: the result is "items": {"properties":
            // {...}} with no "type" inside items.
            handleComplex(null,itemsObject, json, includeVirtualColumns);
        }
        json.endObject();

    }
    
    /**
     * Handle all paths where we have a scalar as a property whether a param or items ( array scalars )
     * 
     * @param propertyName
     * @param jsonObject
     * @param json
     */
    private void handleScalar(String propertyName, JsonObject jsonObject, JSONWriter json){
        JsonValue extendedValue = jsonObject.get(PROPERTY_EXTENDED_TYPE);
        //If this is a single value
        //Means { "type": "integer","extendedType": "NUMBER" }
        if(JsonValue.ValueType.STRING.equals(extendedValue.getValueType())){
            JsonString singleScalarValue=(JsonString) extendedValue;
            String rawType=singleScalarValue.getString();
            //Write the property name
            writePropertyIfExists(propertyName,json);
            writeValue(rawType, json, jsonObject);
        }else if(JsonValue.ValueType.ARRAY.equals(extendedValue.getValueType())){
            //Several database types, written out as an anyOf list
            //Cast appropriately
            JsonArray dbTypes = (JsonArray) extendedValue;
            //Write the property name
            writePropertyIfExists(propertyName, json);
            json.startObject();
            //And then the anyOf and start array
            json.propertyName(ANYOF_IDENTIFIER);
            json.startArray();
            
            // Example: "extendedType": ["NUMBER", "NULL"] becomes {"anyOf": [...]} with one
            // writeValue output per entry. Non-string entries are skipped silently.
            for(int i=0; i<dbTypes.size(); i++){
                JsonValue item=dbTypes.get(i);
                if(JsonValue.ValueType.STRING.equals(item.getValueType())){
                    JsonString stringValue=(JsonString)item;
                    String candidateValue=stringValue.getString();
                    writeValue(candidateValue, json, jsonObject);
                }
            }
            json.endArray();
            json.endObject();
            
        }else{
            //Something we don't expect so fail
            throw OpenAPIException.invalidJSONSchemaExtendedType();
        }

    }
    
    /**
     * conditionally write out a property name
     *
     * @param propertyName
     * @param json
     */
    private void writePropertyIfExists(String propertyName, JSONWriter json){
        // An empty name is treated like null, so no property name is written.
        if(propertyName != null && !"".equals(propertyName)){
            json.propertyName(propertyName);
        }
    }
    
    /**
     * Writes the swagger type for a raw database type
     *
     * @param rawType
     * @param json
     */
    private void writeValue(String rawType, JSONWriter json, JsonObject extendedPropertiesObject){
        // The whole scalar schema is passed along with the raw type.
        dvTypes.handleComplexOutType(json, rawType, extendedPropertiesObject);
   
    }
    
    /**
     * Write out a single complex object for objects or items when a JSON object
     *
     * @param propertyName
     * @param jsonObject
     * @param json
     * @param includeVirtualColumns 
     */
    private void  handleComplex(String propertyName, JsonObject jsonObject, JSONWriter json, boolean includeVirtualColumns){

        // getString throws NullPointerException if "type" is missing and ClassCastException if it
        // is not a string.
        String rawType = jsonObject.getString(PROPERTY_TYPE);
        // Matched ignoring case, but always written lower case.
        boolean isObject=OBJECT_IDENTIFIER.equalsIgnoreCase(rawType);
        boolean isArray=ARRAY_IDENTIFIER.equalsIgnoreCase(rawType);
        if(isObject){
            // A null name means array items; the object's properties are then written straight
            // into the enclosing items object.
            if(propertyName != null){
              //Write the prop name as in { "properties" : { "employee" : { "type": "object"
              writePropertyIfExists(propertyName,json);
              json.startObject();
              json.property("type", "object");
            }
            //Go again at next level with sub object
            processSqlProperties(jsonObject,json, includeVirtualColumns);
            if(propertyName != null){
              json.endObject();
            }
        }else{
          // Any other type without extendedType writes nothing, so the property is dropped.
          if(isArray){
            writePropertyIfExists(propertyName, json);
            json.startObject();
            json.property("type", ARRAY_IDENTIFIER);
            processSqlItems(jsonObject, json, includeVirtualColumns);
            json.endObject();
          }
        }

    }
    
    /**
     * Test to see whether the object has an extendedType property
     *
     * @param jsonObject
     * @return
     */
    private boolean isScalarProperty(JsonObject jsonObject){
        boolean isScalar = false;
        if(jsonObject.containsKey(PROPERTY_EXTENDED_TYPE)){
            isScalar = true;
        }
        return isScalar;
    }
    
    /**
     * Returns the named property as a string
     *
     * @param object
     * @param propertyName
     * @return
     */
    private String getStringProperty(JsonObject object, String propertyName){
        if(object.containsKey(propertyName)){
            // A non-string value throws ClassCastException rather than returning "".
            return object.getJsonString(propertyName).getString();
        }
        return "";
    }
    

    //Utility method for JSON unmarshalling
    private JsonReader toJSON(String json){
        JsonReader reader = Json.createReader(new StringReader(json));
        return reader;
    }

    /**
     * Check that required properties were supplied
     *
     * @param identifier
     * @return
     */
     
    private boolean areParamsValid(String identifier){    
        
        boolean result=true;
        if( identifier==null || "".contentEquals(identifier)){
            result=false;
        }
        return result;
    }
    
}
