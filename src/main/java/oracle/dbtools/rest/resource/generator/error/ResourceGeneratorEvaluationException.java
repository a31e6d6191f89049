package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

/**
  * The error raised when a resource is evaluated and the result from the database
  * cannot be rendered.
  *
  */
public class ResourceGeneratorEvaluationException extends ServletResponseException {

     /**
      * The serial version UID required as this class extends another that is serializable (as RuntimeException
      * is indirectly serializable).
      */
     private static final long serialVersionUID = 2702951476899483340L;

     /**
      * Creates a new exception.
      *
      * @param cause A JDBC SQL exception that was the cause of this problem.
      */
     ResourceGeneratorEvaluationException(
          SQLException cause) {
          // The response carries the formatted message, the reason and the SQL exception itself.
          // Status and auditing come from PROBLEM.
          super(PROBLEM.instance()
          .using(message(cause))
          .reason(reason(cause))
          .exception(cause)
          .build());
     }
     
     private static final ProductErrorMessage message(
          SQLException cause) {
          // The product message takes two arguments: the SQL error code as a string, then the
          // driver's message.
          ProductErrorMessage message = ProductErrorMessages
          .from(RestServicesErrors.class, 25001)
          .cause(
               PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)),
               cause.getMessage())
          .build();
          return(message);
     }
     
     private static final Reason reason(
          SQLException cause) {
          // The reason pairs the fixed key "resource.generator.evaluation" with a translated text
          // built from the same two values as the product message.
          Reason reason = Reason.of(
               "resource.generator.evaluation", 
               ResourceGeneratorMessages.from(
                    "ErrorDuringEvaluationOfResource",
                    PrimitiveTypes.string(Integer.valueOf(SQLExceptions.getErrorCode(cause))), 
                    cause.getMessage()));
          return(reason);
     }
     
     /**
      * Defines a problem raised when a resource cannot be evaluated.
      */
     private static final Problem PROBLEM = Problem
          .builder(HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, Problem.AUDIT)
          .build();    
}
