/*
 * Reports OpenAPI document generation failures as servlet response errors. Each one carries an
 * Error category and an optional translatable description. The constructors are private, so
 * callers go through the static factories. serverError wraps a cause under ORDS_METADATA, and the
 * schema factories build a TranslatableMessage from a message key, an English fallback and
 * arguments under JSON_SCHEMA_STRUCTURE. Every factory shown uses status 500, and
 * description(Translatable) can replace the message afterwards, returning the same instance for
 * chaining.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rest.swagger.OpenAPIMessages;

public class OpenAPIException extends ServletResponseException {

  /**
   * Not final because the description setter can overwrite it; it stays null when the exception is
   * built from a Throwable.
   */
  private Translatable description;
  /**
   * Category fixed at construction; toString is the only place that reads it.
   */
  private final Error error;

  /**
   * Categories of {@code OpenAPIException}.
   */
  public enum Error {
    JSON_SCHEMA_STRUCTURE, 
    JSON_SCHEMA_TYPES, 
    ORDS_METADATA
  }

  /**
   * Without an explicit category, this constructor defaults to ORDS_METADATA.
   */
  private OpenAPIException(int statusCode, Throwable t) {
    super(statusCode, USER_ERROR, t, new Reason[0]);
    this.error = Error.ORDS_METADATA;
  }

  private OpenAPIException(int statusCode, Error error, Throwable t) {
    super(statusCode, USER_ERROR, t, new Reason[0]);
    this.error = error;
  }

  /**
   * No cause is passed here, so getCause returns null and toString prints "cause=null".
   */
  private OpenAPIException(int statusCode, Error error, TranslatableMessage desc) {
    super(statusCode, USER_ERROR, new Reason[0]);
    this.error = error;
    this.description = desc;
  }
  
  public Translatable description() {
    return this.description;
  }

  /**
   * Mutates this instance and returns it, so a factory call can be followed by .description(...)
   * in one expression.
   */
  public OpenAPIException description(Translatable description) {
    this.description = description;
    return this;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("OpenAPIException [");
    builder.append("error=").append(this.error);
    builder.append(", description=").append(this.description);
    // Takes the cause from the superclass, so for message-only exceptions this prints null.
    builder.append(", cause=").append(super.getCause());
    builder.append("]");
    return builder.toString();
  }
  
  /**
   * Wraps any underlying failure as a 500 with category ORDS_METADATA and no description.
   */
  public static OpenAPIException serverError(Throwable t) {
    return new OpenAPIException(500, Error.ORDS_METADATA, t);
  }
  
  public static OpenAPIException invalidJSONSchemaSQLObjectName() {
      return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
              "ERROR_INVALID_JSON_SCHEMA_MISSING_SQL_OBJECT_NAME",
              "sqlObject name not found.", new Object[]{}));
  }

    public static OpenAPIException invalidJSONSchemaExtendedType() {
        return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
                "ERROR_INVALID_JSON_SCHEMA_EXTENDED_STRUCTURE",
                "Invalid JSON Schema extendedType", new Object[]{}));
    }

    public static OpenAPIException invalidJSONSchemaPropertiesProperty() {
        return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
                "ERROR_INVALID_JSON_SCHEMA_MISSING_PROPERTIES_PROPERTY",
                "Missing 'properties' property.", new Object[]{}));
    }

    /**
     * The message arguments are passed as propertyType then extendedPropertyName, the reverse of
     * the parameter order; the message key is shared with invalidStringExtendedPropertyValue.
     */
    public static OpenAPIException invalidNumericExtendedPropertyValue(String extendedPropertyName, String propertyType) {
        return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
                "ERROR_INVALID_JSON_SCHEMA_EXTENDED_PROPERTY_VALUE_TYPE",
                "Expected numeric extended property value type.", new Object[]{propertyType, extendedPropertyName}));
    }

    /**
     * Uses the same message key as the numeric variant, with a different English fallback and the
     * same argument order.
     */
    public static OpenAPIException invalidStringExtendedPropertyValue(String extendedPropertyName, String propertyType) {
        return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
                "ERROR_INVALID_JSON_SCHEMA_EXTENDED_PROPERTY_VALUE_TYPE",
                "Expected string extended property value type.", new Object[]{propertyType, extendedPropertyName}));
    }

    /**
     * Unlike the two methods above, these arguments follow the parameter order: property name,
     * then parent type.
     */
    public static OpenAPIException invalidExtendedPropertyForType(String extendedPropertyName, String parentType) {
        return new OpenAPIException(500, Error.JSON_SCHEMA_STRUCTURE, new TranslatableMessage(OpenAPIMessages.class,
                "ERROR_INVALID_JSON_SCHEMA_EXTENDED_PROPERTY_FOR_TYPE",
                "Invalid string extended property for type.", new Object[]{extendedPropertyName, parentType}));
    }

  private static final long serialVersionUID = 976696795513975678L;


}
