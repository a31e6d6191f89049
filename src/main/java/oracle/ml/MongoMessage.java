/*
 * Defines the fixed set of message constants for the server's exceptions, each built from a
 * numeric key by the private create factory and tied to the oracle.ml.Messages resource bundle and
 * the MONGO prefix through the getBundle and getPrefix overrides. Keys are grouped in ranges: 1301
 * to 1310 for generic errors, 3000 to 3036 for runtime errors, 3051 to 3056 for login, 3060 for
 * aggregation, 3101 to 3105 for request validation, and 3300 to 3347 for command help. Callers
 * hand a constant to MongoSodaException, as MongoCursor does with EX_INTERNAL, and with
 * RR_CURSOR_INCOMPLETE plus the cursor ID as argument.
 */
package oracle.ml;

import java.util.ResourceBundle;

import oracle.json.common.Message;

/**
 * The class is final and its constructor private, so the constants declared here are the only
 * instances; a new message means a new constant whose number sits in its group's range.
 */
public final class MongoMessage extends Message
{
  // Generic errors.
  //
  public static final MongoMessage EX_SQL_ERROR             = create(1301);
  public static final MongoMessage EX_NO_DATABASE           = create(1302);
  public static final MongoMessage EX_NO_COLLECTION         = create(1303);
  public static final MongoMessage EX_BAD_COMMAND           = create(1304);
  public static final MongoMessage EX_BAD_REQUEST           = create(1305);
  public static final MongoMessage EX_NO_CONNECTION         = create(1306);
  /**
   * MongoCursor raises this when a document must be converted but the cursor has no database
   * handler.
   */
  public static final MongoMessage EX_INTERNAL              = create(1307);
  public static final MongoMessage EX_BAD_CONFIG            = create(1308);
  public static final MongoMessage EX_HTTPS_REQUIRED        = create(1309);
  public static final MongoMessage EX_BAD_DB_VERSION        = create(1310);
  // runtime exceptions
  public static final MongoMessage RR_COLL_NOT_EXIST        = create(3000);
  public static final MongoMessage RR_KEY_NOT_FOUND         = create(3001);
  public static final MongoMessage RR_NOT_FOUND             = create(3002);
  public static final MongoMessage RR_READ_ONLY             = create(3003);
  public static final MongoMessage RR_DOC_NOT_DELETED       = create(3004);
  public static final MongoMessage RR_NOT_IMPLEMENTED       = create(3005);
  public static final MongoMessage RR_CURSOR_NOT_FOUND      = create(3006);
  /**
   * MongoCursor.next and hasNext raise this when a cursor flagged incomplete has no iterator, JDBC
   * cursor or pipeline left, passing the cursor ID as a string argument.
   */
  public static final MongoMessage RR_CURSOR_INCOMPLETE     = create(3007);
  public static final MongoMessage RR_OPERATION_FAILED      = create(3008);
  public static final MongoMessage RR_INVALID_UPDATE        = create(3009);
  public static final MongoMessage RR_INVALID_INDEX_SPEC    = create(3010);
  public static final MongoMessage RR_MISSING_ARGUMENT      = create(3011);
  public static final MongoMessage RR_INVALID_ARGUMENT      = create(3012);
  public static final MongoMessage RR_MISSING_VALUE         = create(3013);
  public static final MongoMessage RR_INVALID_REQUEST       = create(3014);
  public static final MongoMessage RR_INVALID_VALUE         = create(3015);
  public static final MongoMessage RR_INVALID_TYPE          = create(3016);
  public static final MongoMessage RR_ARG_COMBINATION       = create(3017);
  public static final MongoMessage RR_INDEX_NO_MATCH        = create(3018);
  public static final MongoMessage RR_INVALID_FIELD         = create(3019);
  public static final MongoMessage RR_EMPTY_ARGUMENT        = create(3020);
  public static final MongoMessage RR_ARG_MISMATCH          = create(3021);
  public static final MongoMessage RR_NO_BINARY_FORMAT      = create(3022);
  public static final MongoMessage RR_NOT_SUPPORT_OPTION    = create(3023);
  public static final MongoMessage RR_DUPLICATE_COLL        = create(3024);
  public static final MongoMessage RR_INVALID_SUBTYPE       = create(3025);
  public static final MongoMessage RR_COMMOND_DISABLED      = create(3026);
  public static final MongoMessage RR_CON_LIMIT_EXCEEDED    = create(3027);
  public static final MongoMessage RR_CON_RATE_EXCEEDED     = create(3028);
  public static final MongoMessage RR_REQ_RATE_EXCEEDED     = create(3029);
  public static final MongoMessage RR_MODIFY_ID             = create(3030);
  public static final MongoMessage RR_INTERNAL_ERROR        = create(3031);
  public static final MongoMessage RR_NOT_LOADBALANCED      = create(3032);
  public static final MongoMessage RR_BSON_ERROR            = create(3033);
  public static final MongoMessage RR_DB_UNAVAILABLE        = create(3034);
  public static final MongoMessage RR_INVALID_QUERY         = create(3035);
  /**
   * Runtime keys end at 3036 and login keys start at 3051, so 3037 to 3050 are free for new
   * runtime errors without clashing.
   */
  public static final MongoMessage RR_TRANSACTION_ERROR     = create(3036);
  // Login errors 
  public static final MongoMessage RR_LOGIN_FAILED          = create(3051);
  public static final MongoMessage RR_NOT_AUTHORIZED        = create(3052);
  public static final MongoMessage RR_NOT_LOGGED_IN         = create(3053);
  public static final MongoMessage RR_USER_EXISTS           = create(3054);
  public static final MongoMessage RR_USER_NOT_FOUND        = create(3055);
  /**
   * Login keys stop at 3056; the single aggregation key follows at 3060.
   */
  public static final MongoMessage RR_DATABASE_CHANGED      = create(3056);
  // Aggregation errors
  public static final MongoMessage RR_INVALID_AGGR_STAGE    = create(3060);
  // Validation format errors 
  public static final MongoMessage RR_INVALID_REST_URL      = create(3101);
  public static final MongoMessage RR_INVALID_REST_METHOD   = create(3102);
  public static final MongoMessage RR_INVALID_REST_BODY     = create(3103);
  public static final MongoMessage RR_INVALID_REST_MSG      = create(3104);
  /**
   * Validation keys stop at 3105; help keys start at 3300.
   */
  public static final MongoMessage RR_INVALID_REST_ARG      = create(3105);
  // help message
  public static final MongoMessage HLP_NO_DOCUMENTATION     = create(3300);
  public static final MongoMessage HLP_NOT_IMPLEMENTED      = create(3301);
  public static final MongoMessage HLP_NOOP_COMMAND         = create(3302);
  public static final MongoMessage HLP_INVALIDATECACHE      = create(3303);
  public static final MongoMessage HLP_COUNT                = create(3304);
  public static final MongoMessage HLP_DISTINCT             = create(3305);
  public static final MongoMessage HLP_WHATSMYURI           = create(3306);
  public static final MongoMessage HLP_BUILDINFO            = create(3307);
  public static final MongoMessage HLP_HOSTINFO             = create(3308);
  public static final MongoMessage HLP_PING                 = create(3309);
  public static final MongoMessage HLP_ISMASTER             = create(3310);
  public static final MongoMessage HLP_CONNECTIONSTATUS     = create(3311);
  public static final MongoMessage HLP_SERVERSTATUS         = create(3312);
  public static final MongoMessage HLP_LISTCOMMANDS         = create(3313);
  public static final MongoMessage HLP_GETLASTERROR         = create(3314);
  public static final MongoMessage HLP_RESETERROR           = create(3315);
  public static final MongoMessage HLP_CREATE               = create(3316);
  public static final MongoMessage HLP_DROP                 = create(3317);
  public static final MongoMessage HLP_LISTCOLLECTIONS      = create(3318);
  public static final MongoMessage HLP_LISTDATABASES        = create(3319);
  public static final MongoMessage HLP_LISTINDEXES          = create(3320);
  public static final MongoMessage HLP_COLLSTATS            = create(3321);
  public static final MongoMessage HLP_DBSTATS              = create(3322);
  public static final MongoMessage HLP_DATASIZE             = create(3323);
  public static final MongoMessage HLP_CREATEINDEXES        = create(3324);
  public static final MongoMessage HLP_DROPINDEXES          = create(3325);
  public static final MongoMessage HLP_GETMORE              = create(3326);
  public static final MongoMessage HLP_KILLCURSORS          = create(3327);
  public static final MongoMessage HLP_INSERT               = create(3328);
  public static final MongoMessage HLP_UPDATE               = create(3329);
  public static final MongoMessage HLP_DELETE               = create(3330);
  public static final MongoMessage HLP_FIND                 = create(3331);
  public static final MongoMessage HLP_FINDANDMODIFY        = create(3332);
  public static final MongoMessage HLP_LOGOUT               = create(3333);
  public static final MongoMessage HLP_INTERNAL             = create(3334);
  // user management message
  public static final MongoMessage HLP_CREATEUSER           = create(3335);
  public static final MongoMessage HLP_UPDATEUSER           = create(3336);
  public static final MongoMessage HLP_DROPUSER             = create(3337);
  public static final MongoMessage HLP_GRANTROLES           = create(3338);
  public static final MongoMessage HLP_REVOKEROLES          = create(3339);
  public static final MongoMessage HLP_DROPALLUSERS         = create(3340);
  public static final MongoMessage HLP_USERSINFO            = create(3341);
  public static final MongoMessage HLP_DROPDATABASE         = create(3342);  // The dropDatabase command
  public static final MongoMessage HLP_HELLO                = create(3343);  // hello command 
  public static final MongoMessage HLP_VALIDATE             = create(3344);  // The validate command
  public static final MongoMessage HLP_EXPLAIN              = create(3345);  // The explain command
  public static final MongoMessage HLP_ABORTTRANSACTION     = create(3346);
  /**
   * 3347 is the highest key; keys must stay unique across every group because the integer passed
   * to create is the only value each constant hands to Message.
   */
  public static final MongoMessage HLP_COMMITTRANSACTION    = create(3347);


  // Factory
  private static final String bundleName = "oracle.ml.Messages";
  /**
   * Loaded once when the class initializes, using the default locale; if the bundle cannot be
   * found, getBundle throws MissingResourceException and the class fails to initialize. Static
   * fields initialize top to bottom, so every constant above is built before this field is
   * assigned.
   */
  private final static ResourceBundle MESSAGES =
    ResourceBundle.getBundle(MongoMessage.bundleName);

  /**
   * Reachable only through create, so no code outside this class can make a MongoMessage with an
   * arbitrary key.
   */
  private MongoMessage(int key)
  {
    super(key);
  }

  /**
   * Every constant goes through this factory, which builds a fresh instance on each call; using
   * the same number twice would give two distinct objects.
   */
  private static MongoMessage create(int i)
  {
    return new MongoMessage(i);
  }

  /**
   * Returns the shared bundle, which is set only once class initialization has passed the MESSAGES
   * declaration.
   */
  protected ResourceBundle getBundle()
  {
    return MESSAGES;
  }

  /**
   * Fixed for every constant, whatever its key or group.
   */
  protected String getPrefix()
  {
    return "MONGO";
  }
}
