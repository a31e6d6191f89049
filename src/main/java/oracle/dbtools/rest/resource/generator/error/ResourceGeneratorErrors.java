package oracle.dbtools.rest.resource.generator.error;

import jakarta.inject.Inject;

import java.sql.SQLException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Defines the HTTP errors that can be raised during the processing of requests in resource generators.
 *
 */
@Provides
public class ResourceGeneratorErrors {

    /**
     * Defines a constructor for the handling of exceptions.
     */
    @Inject
    public ResourceGeneratorErrors() {
    }

    /**
     * Handles SQL exceptions raised during the processing of resources and maps them to servlet response exceptions.
     *
     * @param e The SQL exception.
     *
     *
     * @return An appropriate servlet response exception.
     */
    public ServletResponseException handle(
        SQLException e) {
        // The code comes from SQLExceptions.getErrorCode; any code not listed below falls to the
        // default and is reported as a resource evaluation error.
        int code = SQLExceptions.getErrorCode(e);
        switch(code) {
            // Session limit errors go to the generic JDBC mapping rather than being reported as a
            // failure of the resource itself.
            case MAX_SESSIONS_EXCEEDED:
                // ORA-00018
                return JDBCServletResponseExceptions.handle(e);
            case INVALID_IDENTIFIER:
                // ORA-00904
                return invalidIdentifier(e);
            // Only PLS-00201 gets its own exception; every other PL/SQL compile error falls back
            // to the evaluation error.
            case PLSQL_COMPILE_ERROR:
                // Handle PLS-* errors.
                return plsqlCompileError(e);
            case TABLE_VIEW_NOT_FOUND:
                // ORA-00942
                return tableViewNotFound(e);
            default:
                return errorDuringEvaluationOfResource(e);
        }
    }

    /*
     * Maps an SQL exception raised during the evaluation of a resource to a servlet response exception.
     */
    private ServletResponseException errorDuringEvaluationOfResource(
        SQLException e) {
        return new ResourceGeneratorEvaluationException(e);
    }

    private ServletResponseException invalidIdentifier(
        SQLException e) {
        return new InvalidIdentifierException(e);
    }
    
    /*
     * Maps an SQL exception raised during the evaluation of a resource to a servlet response exception.
     */
    private ServletResponseException plsqlCompileError(
        SQLException e) {
        if (isPLSQLError(e, IDENTIFIER_MUST_BE_DECLARED)) {
            return new IdentifierMustBeDeclaredException(e);
        }
        return errorDuringEvaluationOfResource(e);
    }

    /**
     * Formats the code as it appears in the driver's message, e.g. 201 becomes "PLS-00201", and
     * looks for it anywhere in the message text.
     */
    private boolean isPLSQLError(
        SQLException e, 
        int plsqlErrorCode) {
        // Encode the PLS error code as it is displayed in the SQL exception.
        String errCode = String.format("PLS-%05d", plsqlErrorCode);

        // Return an indication of whether or not the exception 
        // has the specified PL/SQL error code.
        String msg = e.getMessage();
        // An exception with no message never matches, so it falls back to the evaluation error.
        if (msg == null) {
            return false;
        }
        return msg.indexOf(errCode) != -1;
    }
    
    /*
     * Maps an SQL exception raised during the evaluation of a resource to a servlet response exception.
     */
    private ServletResponseException tableViewNotFound(
        SQLException e) {
        return new TableViewNotFoundException(e);
    }
    
    
    /**
     * Answers the single instance of this class.
     *
     * @return The instance (never null).
     */
    public static final ResourceGeneratorErrors getInstance() {
        // The class holds no state, so this shared instance and any injected instance behave the
        // same.
        return INSTANCE;
    }    
    
    /**
     * The single instance of this class.
     */
    private static final ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors();   
    
    /**
     * The invalid identifier error code.
     */
    private static final int INVALID_IDENTIFIER = 904;

    /**
     * The PLSQL compilation error code.
     */
    private static final int PLSQL_COMPILE_ERROR = 6550;

    /**
     * The table/view not found error code.
     */
    private static final int TABLE_VIEW_NOT_FOUND = 942;
    
    /**
     * The max number of logins exceeded.
     */
    private static final int MAX_SESSIONS_EXCEEDED = 18;
    
    /** 
     * Identifier must be declared 
     */
    private static final int IDENTIFIER_MUST_BE_DECLARED = 201;
}
