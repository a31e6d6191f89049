/*
 * Answers the connection handshake and the server-information commands with fixed or locally
 * computed values. Each instance carries a subType that indexes NAMES and HELP and selects the
 * executeCmd case, so the arrays and the switch must stay aligned, and slot 0 is unused. The
 * handshake records the client's driver metadata and a handshake flag on the per-connection
 * MongoContext. getLastError, resetError and setParameter read or change error and parameter state
 * held on that context. listCommands returns one static document that populateCommandList installs
 * and every instance shares.
 */
package oracle.ml;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The commands a driver or shell sends when it connects, and the
 * server information commands.
 */
class MongoCmdStartup extends MongoCmd
{
  /**
   * 16 * 1024 * 1024 = 16777216 bytes, reported by both hello and buildInfo as maxBsonObjectSize.
   */
  static final int MAX_BSON_SIZE = 16 * 1024 * 1024;
  static final int MAX_MESSAGE_SIZE = 48000000;
  /**
   * buildInfo appends ".0" before splitting, so "6.0.0" yields versionArray [6, 0, 0, 0];
   * serverStatus reports the same string.
   */
  static final String VERSION = "6.0.0";

  /**
   * Indexed by subType, with the order matching the executeCmd cases 1 to 16.
   */
  private static final String[] NAMES = {
    null, "isMaster", "ping", "buildInfo", "whatsmyuri", "hostInfo", "getLastError", "hello", "serverStatus",
    "listCommands", "getCmdLineOpts", "connectionStatus", "resetError", "getParameter", "setParameter", "getLog",
    "invalidateUserCache"
  };

  /**
   * Parallel to NAMES: getCmdLineOpts, getParameter and setParameter share the internal help text,
   * and getLog uses the no-op text.
   */
  private static final MongoMessage[] HELP = {
    null, MongoMessage.HLP_ISMASTER, MongoMessage.HLP_PING, MongoMessage.HLP_BUILDINFO, MongoMessage.HLP_WHATSMYURI,
    MongoMessage.HLP_HOSTINFO, MongoMessage.HLP_GETLASTERROR, MongoMessage.HLP_HELLO, MongoMessage.HLP_SERVERSTATUS,
    MongoMessage.HLP_LISTCOMMANDS, MongoMessage.HLP_INTERNAL, MongoMessage.HLP_CONNECTIONSTATUS,
    MongoMessage.HLP_RESETERROR, MongoMessage.HLP_INTERNAL, MongoMessage.HLP_INTERNAL, MongoMessage.HLP_NOOP_COMMAND,
    MongoMessage.HLP_INVALIDATECACHE
  };

  /** The help of every command, for listCommands. */
  private static BsonDocument commandList = new BsonDocument();

  MongoCmdStartup(int subType)
  {
    super(subType);
  }

  /**
   * copy uses this constructor to bind a new command object to a connection's context.
   */
  MongoCmdStartup(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  /**
   * Static, so the replacement is seen by listCommands on every connection.
   */
  static void populateCommandList(BsonDocument commands)
  {
    commandList = commands;
  }

  @Override
  protected String getCommandName(int subType)
  {
    // A subType of 0 yields null and one above 16 throws ArrayIndexOutOfBoundsException.
    return NAMES[subType];
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(HELP[subType].get());
    // Only setParameter is flagged as admin-only in help; executeCmd enforces that separately by
    // requiring a DBA login.
    if (subType == 14)
      builder.setAdminOnly();
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdStartup(ctx, subType);
  }

  @Override
  boolean isLogged()
  {
    // Subtypes 1, 7 and 2 are isMaster, hello and ping; every other command of this class is
    // logged.
    return subType != 1 && subType != 7 && subType != 2;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    // Each case fills this body and ok: 1 is added after the switch, so a case that throws leaves
    // no ok field.
    BsonDocument body = response.initBody();
    switch (subType)
    {
    case 1:
    case 7:
      hello(cmd, body);
      break;
    case 3:
      body.put("version", new BsonString(VERSION));
      BsonArray parts = new BsonArray();
      // split takes a regex, so the dot is escaped; each part is parsed as an int.
      for (String p : (VERSION + ".0").split("\\."))
        parts.add(new BsonInt32(Integer.parseInt(p)));
      body.put("versionArray", parts);
      body.put("bits", new BsonInt32(64));
      body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_SIZE));
      body.put("javaVersion", new BsonString(System.getProperty("java.version")));
      break;
    case 4:
      body.put("you", new BsonString(ctx.getClientAddress()));
      break;
    case 5:
      body.put("system", new BsonDocument("currentTime", new BsonDateTime(System.currentTimeMillis()))
               .append("hostname", new BsonString(hostName()))
               .append("cpuAddrSize", new BsonInt32(64))
               .append("numCores", new BsonInt32(Runtime.getRuntime().availableProcessors())));
      body.put("os", new BsonDocument("type", new BsonString(System.getProperty("os.name")))
               .append("version", new BsonString(System.getProperty("os.version"))));
      break;
    case 6:
      // The context's last error is restored before it is read, and getLastError reports whatever
      // the context then holds.
      ctx.restoreLastError();
      MongoSodaException e = ctx.getLastError();
      if (e == null)
        body.put("err", BsonNull.VALUE);
      else
      {
        MongoContext.formatError(body, e);
        // Moves the message that formatError wrote under errmsg into err, so err holds the message
        // here and null when there is no error.
        body.put("err", body.remove("errmsg"));
      }
      body.put("n", new BsonInt32(0));
      break;
    case 8:
      // Integer division truncates: an uptime of 90.5 s (90500000000 ns) reports uptime 90 and
      // uptimeMillis 90500.
      long up = System.nanoTime() - ctx.getStartTimeNanos();
      body.put("host", new BsonString(hostName()));
      body.put("version", new BsonString(VERSION));
      body.put("process", new BsonString("mongod"));
      body.put("pid", new BsonInt64(ProcessHandle.current().pid()));
      body.put("uptime", new BsonInt64(up / 1000000000L));
      body.put("uptimeMillis", new BsonInt64(up / 1000000L));
      body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
      body.put("mem", new BsonDocument("bits", new BsonInt32(64))
               .append("resident", new BsonInt64(Runtime.getRuntime().totalMemory() >> 20)));
      break;
    case 9:
      body.put("commands", commandList);
      break;
    case 10:
      BsonArray argv = new BsonArray();
      // Lists the JVM's input arguments from the runtime MXBean, not the program arguments; parsed
      // is always an empty document.
      for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
        argv.add(new BsonString(a));
      body.put("argv", argv);
      body.put("parsed", new BsonDocument());
      break;
    case 11:
      BsonArray users = new BsonArray();
      BsonArray roles = new BsonArray();
      // Adds a users entry for every login, and a role entry only when the login has a privilege.
      // The role is root when every action bit is granted on all schemas, as a root role's -1
      // does, and dbOwner otherwise, for example readWrite on one database.
      for (MongoLogin l : ctx.readLogins())
      {
        users.add(new BsonDocument("user", new BsonString(l.username)).append("db", new BsonString(l.dbname)));
        if (l.getPrivilege() != null)
          roles.add(new BsonDocument("role", new BsonString(l.getPrivilege().checkPermission(MongoPrivilege.ALL)
                                                             ? "root" : "dbOwner"))
                    .append("db", new BsonString(l.dbname)));
      }
      body.put("authInfo", new BsonDocument("authenticatedUsers", users).append("authenticatedUserRoles", roles));
      break;
    case 12:
      ctx.clearErrors();
      break;
    case 13:
      getParameter(cmd, body);
      break;
    case 14:
      // Checked here at run time and not only through the help flag: without a DBA login the
      // command fails as not authorized.
      if (ctx.getDBALogin() == null)
        throw buildException(MongoMessage.RR_NOT_AUTHORIZED, commandName);
      for (Map.Entry<String, BsonValue> entry : cmd.entrySet())
      {
        // Any field other than the command name, a $-prefixed field or lsid is taken as a
        // parameter to set, and was receives its previous value or null.
        if (!entry.getKey().equals(commandName) && !entry.getKey().startsWith("$") && !entry.getKey().equals("lsid"))
        {
          BsonValue was = ctx.setGlobalParameter(entry.getKey(), entry.getValue());
          body.put("was", was == null ? BsonNull.VALUE : was);
        }
      }
      break;
    case 15:
      // getLog always answers with an empty log and a line count of 0.
      body.put("totalLinesWritten", new BsonInt32(0));
      body.put("log", new BsonArray());
      break;
    default:
      // Only invalidateUserCache (16) reaches this case; all it does is mark a security operation
      // on the context.
      ctx.markSecurityOp();
    }
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void hello(BsonDocument cmd, BsonDocument body) throws MongoSodaException
  {
    BsonValue client = cmd.get("client");
    // Driver name and version are stored only when client.driver is a document; a missing name or
    // version is stored as an empty string.
    if (client != null && client.isDocument() && client.asDocument().isDocument("driver"))
    {
      BsonDocument driver = client.asDocument().getDocument("driver");
      ctx.setClientName(driver.getString("name", new BsonString("")).getValue());
      ctx.setClientVersion(driver.getString("version", new BsonString("")).getValue());
    }
    // Client metadata is refused once the context's handshake flag is set, and the next line sets
    // that flag after any hello or isMaster.
    if (client != null && ctx.isHanshake())
      throw buildException(MongoMessage.RR_INVALID_REQUEST, "client metadata can only be sent with the first hello");
    ctx.setHandshake();
    // hello answers with isWritablePrimary and isMaster with ismaster; either way the server
    // presents itself as a writable primary.
    body.put(subType == 7 ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE);
    body.put("helloOk", BsonBoolean.TRUE);
    body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_SIZE));
    body.put("maxMessageSizeBytes", new BsonInt32(MAX_MESSAGE_SIZE));
    body.put("maxWriteBatchSize", new BsonInt32(100000));
    body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
    body.put("logicalSessionTimeoutMinutes", new BsonInt32(30));
    // The connectionId value comes from the context's getRequestId.
    body.put("connectionId", new BsonInt32(ctx.getRequestId()));
    body.put("minWireVersion", new BsonInt32(0));
    body.put("maxWireVersion", new BsonInt32(17));
    body.put("readOnly", BsonBoolean.FALSE);
    BsonValue mechs = cmd.get("saslSupportedMechs");
    // Mechanisms are reported only when saslSupportedMechs is a string, which is passed with the
    // context to MongoCmdAuth.mechanisms.
    if (mechs != null && mechs.isString())
      body.put("saslSupportedMechs", MongoCmdAuth.mechanisms(ctx, mechs.asString().getValue()));
  }

  private void getParameter(BsonDocument cmd, BsonDocument body)
  {
    BsonValue what = cmd.get(commandName);
    // All parameters are returned for {getParameter: "*"} or a document holding allParameters.
    // Otherwise {getParameter: 1, featureCompatibilityVersion: 1} returns only that key.
    boolean all = what != null && (what.isString() && what.asString().getValue().equals("*")
                                   || what.isDocument() && what.asDocument().containsKey("allParameters"));
    BsonDocument params = new BsonDocument("featureCompatibilityVersion", new BsonDocument("version", new BsonString("6.0")))
      .append(MongoContext.AUTHENTICATION_MECHANISMS, MongoCmdAuth.MECHANISMS.clone());
    // Each name from the server's parameter map is set to its current global value, and it
    // replaces a built-in entry of the same name.
    for (String name : ctx.getSharedServices().getMongoServer().mongoParameters.keySet())
      params.put(name, ctx.getGlobalParameter(name));
    for (Map.Entry<String, BsonValue> e : params.entrySet())
    {
      // Requested names that are not in params are left out silently rather than reported as an
      // error.
      if (all || cmd.containsKey(e.getKey()))
        body.put(e.getKey(), e.getValue());
    }
  }

  private static String hostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      // Falls back to "localhost" when the local host name cannot be resolved.
      return "localhost";
    }
  }
}
