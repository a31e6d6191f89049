package oracle.ml;

import java.sql.SQLException;

import oracle.json.common.Message;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.soda.OracleException;

/**
 * An exception caught at the Mongo layer.
 * This exception can be thrown in place of a SodaException.
 */
public class MongoSodaException extends Exception
{
  private static final long serialVersionUID = 1L;
  private static final int UNKNOWN_ERROR_CODE = -1;
  private String errorPrefix;
  private int errorCode;
  private byte[] uuid;
  private final boolean defaultedMessage;

  private static final String MONGO_ERROR_PREFIX = "MONGO";
  private static final String SQL_ERROR_PREFIX = "SQL";
  private static final String SODA_ERROR_PREFIX = "SODA";

  /**
   * Error code for "DB/Collection not found" commands.
   */
  public static final int MONGO_ERROR_CODE_NSNOTFOUND = 26;

  /**
   * Error code for a failure to create an index.
   */
  public static final int MONGO_ERROR_CODE_CANNOTCREATEINDEX = 67;

  /**
   * Error code reported to client when a request needs to be retried.
   */
  public static final int MONGO_ERROR_CODE_RETRYABLEWRITE = 20;

  public MongoSodaException(Exception e)
  {
    // The prefix follows the type of e: SQL or SODA keep their own error code; anything else gets
    // MONGO with -1.
    super(e);
    defaultedMessage = true;
    if (e instanceof SQLException)
    {
      int code = ((SQLException) e).getErrorCode();
      String prefix = SQL_ERROR_PREFIX;
      this.errorCode = code;
      this.errorPrefix = prefix;
    }
    else if (e instanceof OracleException)
    {
      errorCode = ((OracleException) e).getErrorCode();
      errorPrefix = SODA_ERROR_PREFIX;
    }
    else
    {
      errorCode = UNKNOWN_ERROR_CODE;
      errorPrefix = MONGO_ERROR_PREFIX;
    }

    // The prefixes are the class constants, so reference comparison works. Here the test holds
    // whatever the type of e.
    if (errorCode == UNKNOWN_ERROR_CODE || errorPrefix != MONGO_ERROR_PREFIX)
    {
      // Look for a SQLException in the cause chain
      SQLException sqlEx = findSQLException(e);
      // A SQL error 1 anywhere in the cause chain becomes Mongo 11000. Example: an OracleException
      // wrapping it gives MONGO 11000.
      if (sqlEx != null && sqlEx.getErrorCode() == 1)
      {
        // Duplicate key
        errorCode = 11000;
        errorPrefix = MONGO_ERROR_PREFIX;
      }
    }
  }

  private SQLException findSQLException(Throwable t)
  {
    if (t == null)
      return null;
    if (t instanceof SQLException)
      return (SQLException) t;
    return findSQLException(t.getCause());
  }

  public MongoSodaException(String message)
  {
    this(message, UNKNOWN_ERROR_CODE);
  }

  public MongoSodaException(Message message, Object... args)
  {
    // The message key becomes the error code.
    this(message.get(args), message.getKey());
  }

  public MongoSodaException(String message, int errorCode)
  {
    super(message);
    this.defaultedMessage = false;
    this.errorCode = errorCode;
    errorPrefix = MONGO_ERROR_PREFIX;
  }

  public MongoSodaException(int errorCode, Throwable cause)
  {
    super(cause);
    this.defaultedMessage = true;
    this.errorCode = errorCode;
    errorPrefix = MONGO_ERROR_PREFIX;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public int getMongoErrorCode()
  {
    // -1 for SQL and SODA errors, which have no Mongo code.
    return MONGO_ERROR_PREFIX.equals(getErrorPrefix()) ? getErrorCode() : -1;
  }

  public String getErrorPrefix()
  {
    return errorPrefix;
  }

  /**
   * Gets the Soda or SQL error message for this error. If the exception
   * was constructed with an explicit message, that message is returned.
   * Otherwise, this method attempts to locate a Soda, SQL, query or
   * Mongo exception with a message in the cause hierarchy of this
   * exception. If one is found, then its message will be returned
   * (for a Soda exception caused by a query exception with a message,
   * the query exception's message is returned instead).
   * 
   * @return The error message text associated with this exception, or
   * null if there is no error message.
   */
  public String getErrorMessage()
  {
    // An explicit message always wins over the cause chain.
    if (!defaultedMessage)
      return getMessage();

    // The first cause that has a message and is of a listed type; a SODA cause is replaced by its
    // query cause when that has a message.
    Throwable trusted = getTrusted();
    if (trusted instanceof OracleException)
    {
      Throwable cause = trusted.getCause();

      if (cause instanceof QueryException)
      {
        if (cause.getMessage() != null)
          trusted = cause;
      }
    }

    // null when no cause qualifies.
    return trusted == null ? null : trusted.getMessage();
  }

  private Throwable getTrusted()
  {
    // Starts at the cause, never this exception itself.
    for (Throwable cause = getCause(); cause != null; cause = cause.getCause())
    {
      String msg = cause.getMessage();
      if (msg != null && isTrusted(cause))
        return cause;
    }

    return null;
  }

  private boolean isTrusted(Throwable e)
  {
    return e instanceof OracleException ||
      e instanceof SQLException ||
      e instanceof QueryException ||
      e instanceof MongoSodaException;
  }

  public void setEcid(byte[] ecid)
  {
    uuid = ecid;
  }

  public String getEcidString()
  {
    // Lower-case hex; null when no ecid was set.
    return uuid == null ? null : ByteArray.rawToLowerHex(uuid);
  }

  public int getHttpStatusCode()
  {
    // Reference comparison is enough: the prefix only ever holds the class constants.
    if (errorPrefix == MONGO_ERROR_PREFIX)
    {
      // Mongo codes not listed below fall through to 400.
      if (errorCode == MongoMessage.RR_NOT_FOUND.getKey())
        return 404;
      if (errorCode == MongoMessage.RR_NOT_AUTHORIZED.getKey())
        return 401;
      if (errorCode == MongoMessage.RR_NOT_IMPLEMENTED.getKey())
        return 501;
      if (errorCode == MongoMessage.RR_INVALID_REST_METHOD.getKey())
        return 405;
      if (errorCode == MongoMessage.RR_MISSING_ARGUMENT.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_ARGUMENT.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_REQUEST.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_MISSING_VALUE.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_VALUE.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_FIELD.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_EMPTY_ARGUMENT.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_ARG_COMBINATION.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_ARG_MISMATCH.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_TYPE.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_REST_URL.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_REST_BODY.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_REST_MSG.getKey())
        return 400;
      if (errorCode == MongoMessage.RR_INVALID_REST_ARG.getKey())
        return 400;
    }
    else if (getCause() != null)
    {
      // SQL or SODA error
      Throwable t = getCause();
      // SQL and SODA causes give 500; any other cause, or none, gives 400.
      if (t instanceof SQLException)
        return 500;
      if (t instanceof OracleException)
        return 500;
    }

    return 400;
  }

  public static MongoSodaException buildException(
    MongoMessage msg,
    Object... params)
  {
    return new MongoSodaException(msg.get(params), msg.getKey());
  }

  /**
   * A single shared instance; its stack trace is from class initialization.
   */
  public static final MongoSodaException MONGO_ERROR_NSNOTFOUND =
    new MongoSodaException("ns not found", MONGO_ERROR_CODE_NSNOTFOUND);
}
