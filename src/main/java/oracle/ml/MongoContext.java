/*
 * Holds the per-connection state for a server that speaks the MongoDB wire protocol. execute takes
 * one decoded request (OP_QUERY, OP_MSG, OP_COMMAND, or a legacy insert, update, delete, getMore
 * or killCursors), picks a command from a static name-to-command registry, and runs a per-request
 * copy of it. It then turns what the command left in the thread-local MongoResponse into an
 * OP_REPLY, OP_MSG or OP_COMMANDREPLY. Errors are formatted by buildError and formatError, and the
 * last one is kept for later lookup. The context also holds the client's logins and permission
 * refresh, the authentication conversation, session and transaction flags, reply ID allocation and
 * the JSON/BSON codec helpers. The registry and help text are built once by the static
 * initializer, which depends on where the registry field is declared.
 */
package oracle.ml;

import jakarta.json.JsonException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BSONException;
import org.bson.BsonArray;
import org.bson.BsonBinaryReader;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.io.ByteBufferBsonInput;

/**
 * MongoDB protocol context
 *
 * Holds the per-connection state used to execute requests
 * received from a MongoDB driver.
 */
public final class MongoContext {
    // number of protocol violations that are logged in detail
    static Integer MAX_VIOLATIONS = Integer.getInteger("oracle.ml.MAX_VIOLATIONS",50);
    
    /**
     * Returned instead of running anything when execute is called with stopping set; execute wraps
     * it in the reply type matching the request, and request types without a reply format get
     * null.
     */
    static final BsonDocument SHUTDOWN_RESPONSE=new BsonDocument()
      .append("ok", new BsonDouble(0.0))
      .append("errmsg", new BsonString("interrupted at shutdown"))
      .append("code", new BsonInt32(11600))
      .append("codeName", new BsonString("InterruptedAtShutdown"));
    
    // internal JRE logger
    static final Logger LOG=Logger.getLogger(MongoContext.class.getName());
    /**
     * A separate logger for error detail: logException writes the rendered exception and its ecid
     * here, and only at FINE.
     */
    static final Logger WIRE_LOG=Logger.getLogger("oracle.ml.wire");
  
    // frequently used constants
    static final BsonInt32 BSON_ZERO     = new BsonInt32(0);
    static final BsonInt32 BSON_ONE      = new BsonInt32(1);
    static final BsonInt32 BSON_NEGONE   = new BsonInt32(-1);
    static final BsonDouble BSON_DOUBLE_ZERO = new BsonDouble(0.0);
    static final BsonDouble BSON_DOUBLE_ONE = new BsonDouble(1.0);
    /**
     * These static instances are mutable BSON containers shared by every connection, so code must
     * read them and never append to them.
     */
    static final BsonArray  EMPTY_ARRAY = new BsonArray();
    static final BsonDocument EMPTY_DOCUMENT=new BsonDocument();

    /**
     * The batch size createFind substitutes when an OP_QUERY asks for 0 documents to return.
     */
    static final int DEFAULT_BATCH_SIZE=101;
    
    /**
     * 100<<10 is 102400; getMessageLimit returns this value in place of messageLimit when the
     * memory monitor reports status 2.
     */
    static final int MESSAGE_SMALL=100<<10;

  // some common db, collection names
  static final String ADMIN_DB="admin";
  static final String CONFIG_DB="config";
  
  /**
   * An OP_QUERY on this pseudo-collection carries a command in its query document, which
   * doReplyCommand does not handle; doQueryCommand does.
   */
  static final String CMD_COLLECTION="$cmd";
  /**
   * An OP_QUERY against this name is served by running listCollections with the query's skip and
   * batch settings.
   */
  static final String TABLE_COLLECTION="system.namespaces";
  /**
   * Queries on this name run listIndexes; inserts into it, by OP_INSERT or by an insert command,
   * are routed to the insertIndex command.
   */
  static final String INDEX_COLLECTION="system.indexes";
  static final String VERSION_COLLECTION="system.version";
  static final String SESSION_COLLECTION="system.sessions";
  static final String USERS_COLLECTION="system.users";

  // global_parameters
  static final String AUTHENTICATION_MECHANISMS="authenticationMechanisms";
  /**
   * A global parameter read by execute and doMessageCommand. When it is present and false, unknown
   * request types and unknown commands get an ok:1 reply instead of an error.
   */
  static final String UNSUPPORTED_COMMAND_ERROR="unsupportedCommandError";

    /**
     * Computed once at class load from the first network interface. It may be null, and then the
     * constructor skips setting the server's machine identity.
     */
    static final byte[] MAC_ADDRESS=getMacAddress();

    // flags for handling the moreToCome flag of OP_MSG requests
    private static final boolean IGNORE_MORE_TO_COME = true;
    private static final boolean DISALLOW_MORE_TO_COME = true;

    // per-thread pool of the MongoResponse buffers
    private static ThreadLocal<MongoResponse> RESPONSE_FACTORY=new ThreadLocal<MongoResponse>() {
        // Each thread gets one MongoResponse, and its reply objects are reused for every request
        // that thread executes. A MongoOp returned by execute is therefore overwritten by the next
        // execute on the same thread.
        protected MongoResponse initialValue () {
            return new MongoResponse();
        }
    };

  
  private final MongoConfiguration conf;
  private final MongoSharedServices shared;
  private final MongoServer global;

  private final MetricsCollector metrics=new MetricsCollector();
  private DocumentCodecFactory transcoderFactory=null;
  private BsonCodecFactory codecFactory=new BsonCodecFactory();
  /**
   * Obtained lazily by getCodec and set back to null at the end of every execute, so each request
   * starts with a fresh codec from codecFactory.
   */
  private DocumentCodec<BsonDocument> codec=null;
  private final JsonFactoryProvider jProvider;
  private final OracleJsonFactory jFactory;
  
  /**
   * These four fields point into the thread-local MongoResponse and are refreshed by initResponse;
   * they stay null until the first initResponse call.
   */
  private MongoResponse response=null;
  private MongoOpReply reply = null;
  private MongoOpMsg msgReply = null;
  private MongoOpCommandReply cmdReply = null;

  private String clientAddress = null;
  private String clientName = null;
  private int loadBalancerPort = -1;
  /**
   * The default reply size limit, which getMessageLimit returns unless the memory status forces
   * MESSAGE_SMALL.
   */
  private int messageLimit = 15995000;
  /**
   * Counted by protocolViolation; detailed violation logging stops once this reaches
   * MAX_VIOLATIONS.
   */
  private int protocolViolations = 0;
  private MongoSodaManager sodaManager = null;
  /**
   * nextReplyId and countReplyId hold the block of reply IDs that assignReplyId has reserved from
   * the server but not yet handed out.
   */
  private int nextReplyId = 0;
  private int countReplyId = 0;
  /**
   * The request ID being answered; every reply builder copies it into responseTo.
   */
  int clientRequestId = 0;
  
  /**
   * Holds an OP_MSG waiting for the next one to be merged into it by doMessageCommand. While it is
   * set, any non-OP_MSG command request is rejected, and execute clears it whenever it returns a
   * result.
   */
  private MongoOpMsg accumulatedMsg = null;

  private MongoSession currentSession=null;
  /**
   * Set by executeCmd from the soda manager's transaction setup and reset to false at the end of
   * every execute.
   */
  private boolean inTransaction = false;

  private MongoStats stats;
  private MongoAccessLog.RequestLog requestLog = null;
  /**
   * True while the current command is being logged; execute calls endCmdLogging only in that case.
   */
  private boolean logCommand=false;
  private Map<String,Object> logAttrs;
  private boolean handshake = false;

  /**
   * Seeded with MAC_ADDRESS; supplies the random bytes for session IDs and error ecids.
   */
  final HashFuncs hasher;

  private int majorClientVersion;
  /**
   * Changed only by setClientVersion, and only for major versions 2, 3 and 4.
   */
  private int defaultCreds = 3;

  /**
   * Called once a command is chosen for a request. For a logged command it creates the attribute
   * map once per context and opens an access-log record with the command name and request size.
   * For any other command it clears logCommand, so the previous request's flag does not carry
   * over.
   */
  void startCmdLogging(MongoCmd cmd, MongoOp op) {
    if(cmd.isLogged()) {
      if(logAttrs==null)
        logAttrs = new HashMap<>(5);
      logCommand = true;
      requestLog = shared.getAccesLog().startRequest(this, cmd.getCommandName(), op.size());
    } else {
      logCommand = false;
    }
  }

  public Map<String,Object> logAttrs() {
    return logAttrs;
  }

  /**
   * Closes the open access-log record with the result and drops it, so a later call with no new
   * record does nothing.
   */
  public void endCmdLogging(MongoOp result) {
    if(requestLog!=null) {
      requestLog.endRequest(this, result);
    }
    requestLog=null;
  }

  public MongoAccessLog.RequestLog getRequestLog() {
    return requestLog;
  }
  
    /**
     * Registry entries are static and shared by every connection, so each lookup returns a copy
     * bound to this context. Logging starts only when the request op is supplied. Unknown names
     * return null with no logging started.
     */
    MongoCmd lookupCommand(String cmdName, MongoOp op) {
        MongoCmd cmd=mongoCommands.get(cmdName);

        if (cmd!=null) {
            cmd=cmd.copy(this);

            if (op!=null) {
              startCmdLogging(cmd,op);
            }
        }

        return cmd;
    }

    /**
     * jProvider must be set before getTranscoderFactory runs below, because that call hands it to
     * the newly created transcoder factory. The soda manager receives the same provider, JSON
     * factory and codec factory this context uses.
     */
    public MongoContext(MongoSharedServices shared, MongoStats stats) {
      jProvider=new JsonFactoryProvider();
      jFactory=new OracleJsonFactory();
      
      this.stats = stats;
      this.shared = shared;
      this.global = shared.getMongoServer();
      this.conf = shared.getMongoConfiguration();

      sodaManager=new MongoSodaManager(
            shared, global, metrics, jProvider, jFactory,
            codecFactory, getTranscoderFactory());

      // hasher is created even when MAC_ADDRESS is null; only the machine identity update is
      // skipped then.
      hasher = new HashFuncs (MAC_ADDRESS);
      if (MAC_ADDRESS!=null) {
        global.setMachineIdentity(MAC_ADDRESS);
      }
    }

    public MongoConnectionManager getConnectionManager() {
        return shared.getConnectionManager();
    }

    public MongoSharedServices getSharedServices() {
        return shared;
    }

    public int getLoadBalancerPort() {
        return loadBalancerPort;
    }

    /**
     * Returns the monitor's status, or 0 when the shared services have no memory monitor.
     */
    public int getMemoryStatus() {
        MongoMemoryMonitor monitor = shared.getMemoryMonitor();

        if (monitor!=null) {
            return monitor.getMememoryStatus();
        }

        // no memory information available
        return 0;
    }


    void setClientVersion(String version) {
      // The clientVersion is a string describing the major
      // and minor version of the client library.  We don't care
      // about the minor version.
      //
      // Only the first character is used as the major version.
      //
      // If the version is missing or empty, the major version
      // is 0 and the default credentials are left unchanged.
      
      majorClientVersion = (version==null || version.length()==0) ? 0
        : (version.charAt(0)-(int)'0');
      
      // The major version is the first character minus '0'. So "4.4" gives 4 and defaultCreds 7,
      // while "10.0" gives 1 and "v2" gives 70. Both of those fall to default and leave
      // defaultCreds as it was.
      switch(majorClientVersion) {
      case 2:
        defaultCreds = 1;
        break;
      case 3:
        defaultCreds = 3;
        break;
      case 4:
        defaultCreds = 7;
        break;
      default:
        // if we got a ridiculous value, ignore it
      }
    }

    void setClientName (String name) {
        clientName = name;
    }

    int getClientMajorVersion() {
        return majorClientVersion;
    }

    /**
     * Example: memory status 2 gives 102400. Any other status, including 0 when there is no
     * monitor, gives messageLimit, which is 15995000 unless it is changed.
     */
    int getMessageLimit() {
        if (getMemoryStatus()==2) {
            // restrict the reply size to the absolute minimum
            return MESSAGE_SMALL;
        }

        return messageLimit;
    }

  public int getDefaultCreds() {
    return defaultCreds;
  }

  public boolean isIncompleteCursor() {
    return conf.getCursorIncomplete();
  }
  
  public MongoConfiguration getConfiguration() {
    return conf;
  }

  /**
   * Stores the address as host:port, for example "dbhost" and 5000 give "dbhost:5000". The load
   * balancer port is kept for isLoadBalanced.
   */
  public void setClientInfo(String hostName, int portNum, int loadBalancerPort) {
    clientAddress = hostName + ":" + Integer.toString(portNum);
    this.loadBalancerPort = loadBalancerPort;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  
  /**
   * Writes to the server-wide parameter map shared by all connections and returns what that map's
   * put returns.
   */
  public BsonValue setGlobalParameter(String key, BsonValue val) {
    return global.mongoParameters.put(key, val);
  }

  public BsonValue getGlobalParameter(String key) {
    return global.mongoParameters.get(key);
  }


  /**
   * Runs one request and returns the reply to send, or null when the request type expects no reply
   * and nothing escaped. Command errors are recorded in lastError. For reply-less legacy ops, an
   * exception other than a MongoSodaException raised by the command is rethrown to the caller.
   */
  public MongoOp execute (MongoOp op, boolean stopping) {
    MongoOp result = null;
    MongoCmd cmd = null;
    boolean sendReply = false;
    boolean isCommand = false;
    boolean isMsg = false;

    // This must come first, because every reply builder, including the ones for shutdown replies,
    // writes into the objects that initResponse fetches.
    initResponse();

    // The previous request's error moves to saveError before lastError is cleared, so
    // restoreLastError can bring it back during this request.
    saveLastError();
    clearErrors();

    try
    {
      // mark the request as starting
      stats.startRequest();
      
      clientRequestId = op.getRequestID();
      
      // During shutdown no command runs. The shutdown document is sent in the reply format of the
      // request, and other request types get null.
      if (stopping) {
        switch (op.getType()) {
        case QUERY:
          // return the shutdown message
          return buildReply(SHUTDOWN_RESPONSE);
        case MSG:
          return buildReplyMsg(SHUTDOWN_RESPONSE, null);
        case COMMAND:
          return buildReplyCmd(SHUTDOWN_RESPONSE);
        default:
          return null;
        }
      }

      // Sessions last one request; setSession makes one current again when a command needs it.
      currentSession=null;
      
      reply.reset();
      response.reset();
      
      switch (op.getType()) {
        
      case QUERY:
          // use the $cmd command to issue a command
          result=doQueryCommand((MongoOpQuery)op);
          // doQueryCommand returns null when the query targets an ordinary collection. The request
          // then runs as a find, and its reply is built further down.
          if(result==null) {
            cmd=new MongoCmdFind(this);
                    startCmdLogging(cmd,op);
            sendReply = true;
          }
        break;
        
      case MSG:
        isMsg=true;
        result=doMessageCommand((MongoOpMsg)op);
        break;
        
      case COMMAND:
        isCommand = true;
        result=doStandardCommand((MongoOpCommand)op);
        break;
        
      case INSERT:
        // inserts into system.indexes create indices
        cmd=checkInsertCommand((MongoOpCollection)op);
        // checkInsertCommand returns null unless the target is system.indexes, so ordinary inserts
        // run as MongoCmdInsert.
        if(cmd==null) {
          cmd=new MongoCmdInsert(this);
                startCmdLogging(cmd,op);
        }
        break;
        
      case UPDATE:
        // insert or update a document
        cmd=new MongoCmdUpdate(this);
              startCmdLogging(cmd,op);
        break;
        
      case DELETE:
        // delete a document
        cmd=new MongoCmdDelete(this);
              startCmdLogging(cmd,op);
        break;

      // Besides the find fallback for OP_QUERY, GET_MORE is the only case here that sets
      // sendReply, so only these two get a reply from the block below.
      case GET_MORE:
        cmd = new MongoCmdGetMore(this);
              startCmdLogging(cmd,op);
        sendReply = true;
        break;
        
      case KILL_CURSORS:
        cmd = new MongoCmdKillCursors(this);
              startCmdLogging(cmd,op);
        break;
        
      default:
        // Unknown op types get ok:1 when unsupportedCommandError is set to false. When it is unset
        // or true they get a bad-request error.
        Object unsupported=getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);

        if(unsupported!=null && !((BsonValue)unsupported).asBoolean().getValue()) {
          response.initBody().put("ok", BSON_DOUBLE_ONE);
          result=buildResponse();
        } else {
          result=buildErrorReply(badRequest());
        }
        
        break;
      }

      // Only the legacy op paths set cmd; OP_MSG and OP_COMMAND already have their result by this
      // point. A MongoSodaException from the command is recorded. For ops with a reply it becomes
      // an error reply; for reply-less ops result stays null.
      if (cmd!=null) {
        try {
          if (accumulatedMsg!=null) {
            // this is not an OP_MSG, fail.
            throw badRequest();
          }

          cmd.reset();
          // When the request rate is over the limit the command is skipped. Reply-less ops are
          // then dropped without a response, and the others get a RequestRateExceeded reply.
          if (rateCheck()) {
            if (sendReply) {
              result = getRequestRateExceeded();
            }
          } else {
            cmd.executeCmd(op);

            if(sendReply) {
              result = buildResponse();
            }
          }
        } catch (MongoSodaException e) {
          putError(e);
          if(sendReply) {
            result = buildErrorReply(e);
          }
        }
      }

    } catch (Exception e) {
      MongoSodaException ex;

      // Exceptions are sorted three ways. The server's own errors pass through unchanged.
      // Malformed-input exceptions from BSON parsing, argument, bounds or state checks count as
      // protocol violations and become a generic internal error. Anything else is wrapped as it
      // is.
      if (e instanceof MongoSodaException) {
        ex=(MongoSodaException)e;
      }
      else if (e instanceof BSONException ||
               e instanceof IllegalArgumentException ||
               e instanceof IndexOutOfBoundsException ||
               e instanceof IllegalStateException) {
        //
        // These exceptions are treated as protocol violations.
        ex = handleProtocolViolation(e, op);
      }
      else {
        // Unknown internal error.  Return
        // the error to the client
        ex=new MongoSodaException(e);
      }

      putError(ex);
      
      // The error reply takes the format of the request: OP_MSG, OP_COMMANDREPLY, or OP_REPLY for
      // legacy ops that expect one.
      if(isMsg) {
        result = buildErrorMsg(ex);
      } else if (isCommand) {
        result = buildErrorCmd(ex);
      } else {
        if (!sendReply) {
            // This operation does not expect a reply, so
            // rethrow the exception to the caller.
            throw e;
        }
        
        result = buildErrorReply(ex);
      }

      if(LOG.isLoggable(Level.FINE)) {
        // We don't considor this serious enough to log at SEVERE
        LOG.fine(MongoServer.renderException(e));
      }
      
    } finally {
      // Per-request cleanup, run on every path including early returns and rethrows. It releases
      // the busy marker, the response buffer, the request op, the soda handlers and the codec,
      // then stops the request timer.
      clearBusy();         // execution has stopped
      response.reset();
      op.reset();
      sodaManager.releaseHandlers();
      codec=null;
      
      stats.stopRequest();
      
      // The access-log record is closed and the attribute map emptied only when a result exists
      // and the command was logged.
      if(result!=null) {
        if (logCommand) {
          endCmdLogging(result);
          
          if (logAttrs != null) {
            logAttrs.clear();
          }
        }
      }

      inTransaction=false;
      
      // Don't save a buffer partway through an accumulation
      if(result!=null) {
        accumulatedMsg = null;
      }
    }
    
    return result;
  }

  /**
   * Every call counts toward the violation limit. Details are logged only while protocolViolation
   * returns true, which with the default of 50 covers the first 49 violations. The caller always
   * gets the same internal-error exception.
   */
  private MongoSodaException handleProtocolViolation(Exception e, MongoOp op) {
    if (protocolViolation()) {
      // log the details until MAX_VIOLATIONS is reached
      logProtocolViolation(e, op);
    }

    return MongoSodaException.buildException(MongoMessage.RR_INTERNAL_ERROR);
  }

  /**
   * For OP_MSG requests, checkDoc re-parses each section's documents to find the one that fails.
   * Any failure during this diagnostic is logged and swallowed, so it cannot replace the original
   * error.
   */
  private void logProtocolViolation(Exception e, MongoOp op) {
    LOG.severe(MongoServer.renderException(e));

    try {
      LOG.severe("VIOLATION OP TYPE: " + op.getType());

      if (op.getType()==MongoOp.OpType.MSG) {
        MongoOpMsg msg = (MongoOpMsg)op;

        for (MongoOpMsg.MongoMsgSection s : msg.getSections()) {
          LOG.severe("SECTION: " + s.getName());

          for (RawBsonDocument raw : s.getDocuments()) {
            checkDoc(raw);
          }
        }
      }
    }
    catch (Exception e2) {
      LOG.severe("DIAGNOSTIC TRACING FAILED");
      LOG.severe(MongoServer.renderException(e2));
    }
  }

  /**
   * Fully decodes the raw bytes with the driver's document codec. On failure it logs the reader
   * position, the buffer limit, the length stored in the first four bytes, and a hex dump of up to
   * ten bytes before the failure point.
   */
  private void checkDoc(RawBsonDocument raw) {
    ByteBuf buf=raw.getByteBuffer();

    ByteBufferBsonInput input = new ByteBufferBsonInput(buf);

    try (BsonBinaryReader reader=new BsonBinaryReader(input)) {
      BsonDocumentCodec codec=new BsonDocumentCodec();
      codec.decode(reader, null);
      LOG.severe("DOCUMENT OK");
    }
    catch (Exception e) {
      LOG.severe("CAUGHT BSON EXCEPTION " + e.getMessage());
      LOG.severe("INPUT POSITION " + input.getPosition());
      LOG.severe("BUFFER SIZE: " + buf.limit() + " HEADER SIZE: " + buf.getInt(0));

      byte[] arr=buf.array();
      final int context=10;

      // Example: a failure at position 25 dumps bytes 15 to 24. At position 3 the start clamps to
      // 0 and bytes 0 to 9 are shown. The end is capped at the array length.
      int start=Math.max(0, input.getPosition() - context);
      int end=Math.min(arr.length, start + context);

      StringBuilder hexOut=new StringBuilder();
      for(int i=start; i<end; ++i) {
        // Masking with 0xFF keeps negative bytes positive, and a single hex digit is zero-padded,
        // so byte 5 prints as 0x05 and byte -1 as 0xff.
        String hex=Integer.toHexString(arr[i] & 0xFF);
        hexOut.append("0x");

        if(hex.length()==1) {
          hexOut.append("0");
        }

        hexOut.append(hex);
        hexOut.append(" ");
      }

      LOG.severe("BYTES SURROUNDING ERROR: " +  hexOut.toString());
    }
  }

  private MongoSodaException badRequest() {
      return MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST);
  }
  
  /**
   * Binds this context's reply fields to the calling thread's MongoResponse. It is called at the
   * start of execute and by error, so replies are always built in the current thread's buffers.
   */
  public void initResponse() {
      response=RESPONSE_FACTORY.get();
      reply=response.opReply;
      msgReply=response.opMsg;
      cmdReply=response.opCommandReply;

  }

  /**
   * Handles OP_MSG. It first merges with a pending accumulated message if one exists. It then
   * takes the kind 0 section as the command body and a kind 1 section as the document sequence,
   * with the last section of each kind winning. Finally it runs the command named by the body's
   * first key.
   */
  private MongoOp doMessageCommand(MongoOpMsg msg) {
      BsonDocument doc=null;
      List docseq=null;

      if(msg.hasMoreToCome()) {
      }

      if (accumulatedMsg!=null) {
          // A successful merge continues with the combined message. A failed merge gets a
          // bad-request reply, and the pending message stays until execute clears it on return.
          if (accumulatedMsg.merge(msg)) {
              msg=accumulatedMsg;
              accumulatedMsg=null;
          }
          else {
            return buildErrorMsg(badRequest());
          }
      }

     
      msgReply.reset();
      // Marks the response as OP_MSG so that buildResponse picks buildReplyMsg for this request.
      response.setMsgReply();

      for (MongoOpMsg.MongoMsgSection sect : msg.getSections()) {
          if (sect.getKind()==1) {
              // a document sequence
              docseq=sect.getDocuments();
          }
          else if (sect.getKind()==0) {
              // a command body
              doc=(BsonDocument)sect.getDocuments().get(0);
          }
      }

      // A message with no kind 0 section, or with an empty body, has no command name and is
      // rejected.
      if (doc==null  ||  doc.isEmpty()) {
          return buildErrorMsg(badRequest());
      }

      try {
          // Multi-key raw bodies are copied into a mutable document before the command sees them;
          // single-key bodies stay raw.
          doc=decodeCommand(doc);
          
          String cmdName=doc.getFirstKey();
          MongoCmd cmd=lookupCommand(cmdName, msg);

          if(cmd==null) {
            // The same unsupportedCommandError rule that execute applies to unknown op types.
            Object unsupportError=getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);
            
            if(unsupportError!=null && !((BsonValue)unsupportError).asBoolean().getValue()) {
              response.initBody().put("ok", BSON_DOUBLE_ONE);
              return buildResponse();
            } else {
              return buildErrorMsg(MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, cmdName));
            }
          } else {
              if(LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Message command = " + cmdName);
              }
          }

          // use dbNameFromMsg so that command will check if the name is bad.
          return executeCmd(cmd.dbNameFromMsg(doc), doc, docseq, cmd);
      } catch(MongoSodaException e) {
          // Adds the error text to the access-log record, if one is open.
          MongoAccessLog.RequestLog writer=getRequestLog();
          if(writer!=null)
            writer.write("err", e.getErrorMessage());
          
          putError(e);
          return buildReplyMsg(buildError(e));
      }
  }

  /**
   * Shared by OP_MSG and OP_QUERY commands, and the order of steps matters. The rate check comes
   * first, so a throttled request changes no transaction state. Transaction setup follows, then
   * the check that the command may run inside a transaction, and only then the command itself.
   */
  private MongoOp executeCmd(String name, BsonDocument doc, List docseq, MongoCmd cmd) throws MongoSodaException {
      cmd.reset();

      if(rateCheck()) {
              return getRequestRateExceeded();
          }

      inTransaction=false;
      try {
          inTransaction=sodaManager.setTransaction(doc, name, this);
      } catch(MongoSodaException e) {
          // abortTransaction may go on when transaction setup fails, so aborting with no active
          // transaction is not an error; inTransaction then stays false.
          if(!doc.getFirstKey().equals("abortTransaction")) {
              throw e;
          } else {
              // It's okay if there is no active transaction to abort
          }
      }

      if(inTransaction) {
          if(!cmd.supportTxn()) {
              throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                      "Command " + cmd.getCommandName() + " cannot run in a transaction");
          }
      }

      cmd.executeCmd(name, doc, docseq);  

      return buildResponse();
  }

  /**
   * A true result means reject. Each call registers one request with the shared rate monitor. The
   * request is rejected only when the returned rate is strictly above the connection manager's
   * limit: with a limit of 100, a rate of 100 passes and 101 is rejected.
   */
  private boolean rateCheck() {
      RateMonitor rateMonitor=shared.getRateMonitor();
      MongoConnectionManager mgr=shared.getConnectionManager();
      long requestRate=rateMonitor.request();

      if(requestRate>mgr.getRequestRate()) {
              return true;
      }

      return false;
  }

  /**
   * Handles OP_COMMAND. The command name and database come from the op, the decoded metadata is
   * the command body, and the op's documents are passed as the document sequence. Unknown commands
   * get an OP_COMMANDREPLY error with no unsupportedCommandError check.
   */
  private MongoOp doStandardCommand(MongoOpCommand std) {
      cmdReply.reset();
      response.setCmdReply();
      
      String cmdName = std.getCommandName();
      String dbName = std.getDatabase();
      MongoCmd cmd = lookupCommand(cmdName, std);

      if (cmd==null) {
        return buildErrorCmd(MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, cmdName));
      }

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("OP_COMMAND> command = " + cmdName);
      }

      try {
          if (accumulatedMsg!=null) {
            // this is not an OP_MSG, fail.
            throw badRequest();
          }
          
          cmd.reset();
          
          BsonDocument meta = std.getMetadata();
          meta = decodeCommand(meta);
          cmd.executeCmd(dbName, meta, std.getDocuments());
          
          return buildResponse();
      } catch (MongoSodaException e){
          putError(e);
          return buildReplyCmd(buildError(e));
      }
  }

  /**
   * Maps legacy OP_QUERY paging to find-style options. numberToReturn 0 gives limit and batchSize
   * 101 with singleBatch false. A value of 1 gives batchSize 1, singleBatch true and no limit. -5
   * gives batchSize 5, singleBatch true and no limit, and 20 gives limit and batchSize 20. skip is
   * copied unchanged.
   */
  private BsonDocument createFind(MongoOpQuery qry) {
          BsonDocument operation = new BsonDocument();
          boolean closeCursor=false;

    int skip = qry.getNumberToSkip();
    int batchSize = qry.getNumberToReturn();

    if(batchSize == 0) {
        batchSize = DEFAULT_BATCH_SIZE;
    } else if(batchSize==1) {
        // close cursor after we return first row
        closeCursor=true;
    } else if(batchSize < 0) {
        // a negative size asks for a single batch of that size
        closeCursor=true;
        batchSize=-batchSize;
    }

    operation.append("skip", new BsonInt32 (skip)); 
    
    if(!closeCursor) {
        operation.append("limit", new BsonInt32(batchSize));
    }
    
    operation.append("batchSize", new BsonInt32(batchSize));
    operation.append("singleBatch", new BsonBoolean(closeCursor));

    return operation;
  }

  /**
   * Handles OP_QUERY on the three special collections and returns null for any other collection,
   * which execute then runs as a find. Errors on these paths become OP_REPLY error documents here
   * rather than in execute.
   */
  private MongoOp doQueryCommand(MongoOpQuery qry) {
    String dbName = qry.getDbName();
    String collName = qry.getCollectionName();

    try {
      BsonDocument req=qry.getQuery();
      
      if (CMD_COLLECTION.equals(collName)) {
        // Commands sent through $cmd are answered in the reply layout that setQryCmdReply selects.
        response.setQryCmdReply();

        if (req.size()==0) {
            throw badRequest();
        }
        
        String cmdName = req.getFirstKey();
        MongoCmd cmd = translateQueryCommand(cmdName, qry);

        if (cmd==null) {
          throw MongoSodaException.buildException(
                                                 MongoMessage.EX_BAD_COMMAND, cmdName);
        }

        // The command may be wrapped as {$query: {...}}. translateQueryCommand has already looked
        // inside the wrapper, and here the body itself is unwrapped before it runs.
        if(cmdName.equals("$query")) {
            req=req.getDocument("$query");
        }
        
        req = decodeCommand(req);

        if(cmd instanceof MongoCmdFind) {
        }

        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("QUERY> " + cmdName + " on " + dbName);
        }
        
        executeCmd(dbName, req, null, cmd);
        
        return buildResponse();
      } else if(TABLE_COLLECTION.equals(collName)) {
       MongoCmd cmd = lookupCommand("listCollections", qry);
       BsonDocument operation = createFind (qry);

       if(LOG.isLoggable(Level.FINE)) {
        LOG.fine("QUERY> list system.namespaces on " + dbName);
       }
       
       // The find-style paging options serve as the listCollections command document.
       executeCmd(dbName, operation, null, cmd);
       return buildResponse();
      } else if(INDEX_COLLECTION.equals(collName)) {
        MongoCmd cmd = lookupCommand("listIndexes", qry);
        BsonDocument operation = createFind (qry);
        
        // The whole query document becomes the listIndexes filter.
        operation.put("filter", req);
        
        if(LOG.isLoggable(Level.FINE)) {
          LOG.fine("QUERY> list system.indexes on " + dbName);
        }
        
        try {
          executeCmd(dbName, operation, null, cmd);
        } catch(MongoSodaException e) {
          // A missing namespace is not treated as an error here; the reply is built from whatever
          // the response holds instead.
          if(e.getErrorCode()!=MongoSodaException.MONGO_ERROR_CODE_NSNOTFOUND) {
            // If the database doesn't exist, 'listIndexes' will raise
            // a NamespaceNotFound exception (code 26).
            throw e;
          }
        }
        
        return buildResponse();
      }
    } catch(MongoSodaException e) {
      putError(e);
      return buildErrorReply(e);
    }
    
    return null;
  }

  /**
   * Resolves the command object for a $cmd query. When the command key's value is a string, it
   * names the target collection. An insert whose target is system.indexes, such as {insert:
   * "system.indexes", ...}, maps to insertIndex. Every other name is looked up directly.
   */
  private MongoCmd translateQueryCommand(String cmdName, MongoOpQuery op) throws MongoSodaException {
    String collName = null;
    BsonDocument req=op.getQuery();

    if(cmdName.equals("$query")) {
        // Command was passed in a $query field.
        // Get the inner command instead
        req=req.getDocument(cmdName);
        cmdName=req.getFirstKey();
    }
    
    BsonValue bval = req.get(cmdName);

    if (bval.isString()) {
      collName = bval.asString().getValue();
    }

    if (cmdName.equals("insert") && INDEX_COLLECTION.equals (collName)) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("QUERY> insert on collection = " + collName);
      }
      return lookupCommand("insertIndex", op);
    }

    return lookupCommand(cmdName, op);
  }

  /**
   * A legacy OP_INSERT into system.indexes is routed to insertIndex; a null return tells execute
   * to use an ordinary insert.
   */
  private MongoCmd checkInsertCommand(MongoOpCollection ins) {
    String dbName = ins.getDbName();
    String collName = ins.getCollectionName();
    
    if (INDEX_COLLECTION.equals(collName)) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("INSERT> on database " + dbName + " collection = " + collName);
      }
      return lookupCommand("insertIndex", ins);
    }

    return null;
  }
  
  List<String> getDatabases() {
    return global.getDatabaseNames(shared);
  }
  
  MongoSodaManager getSodaManager() {
    return sodaManager;
  }

    /**
     * Created on first use and dropped at the end of every execute, so all conversions within one
     * request share one codec.
     */
    DocumentCodec<BsonDocument> getCodec() {
        if(codec==null) {
            codec=codecFactory.getCodec();
        }

        return codec;
    }
    
    /**
     * Converts a BSON document to JSON text through the codec. setNewKey is called only for a
     * non-null key, while removeKey is set on every call. A codec JsonException is rethrown as a
     * MongoSodaException carrying its message.
     */
    public String printBsonToJson(BsonDocument doc, String key,
                                  boolean removeKey)
        throws MongoSodaException {
        try {
            DocumentCodec<BsonDocument> cvt=getCodec();

            cvt.loadDocument(doc);
            
            if(key!=null) {
                cvt.setNewKey(key);
            }

            cvt.setRemoveKey(removeKey);
            return cvt.getString();
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    /**
     * These overloads default key to null and removeKey to false.
     */
    public String printBsonToJson(BsonDocument doc, String key) throws MongoSodaException {
        return printBsonToJson(doc, key, false);
    }
    
    public String printBsonToJson(BsonDocument doc, boolean removeKey)
        throws MongoSodaException {
        return printBsonToJson(doc, null, removeKey);
    }
    
    public String printBsonToJson(BsonDocument doc) throws MongoSodaException {
        return printBsonToJson(doc, null, false);
    }

    /**
     * Parses JSON text into a BsonDocument through the codec, with the same key options and error
     * mapping as printBsonToJson.
     */
    public BsonDocument encodeJsonToBson(String jsonText, String key,
                                         boolean removeKey)
        throws MongoSodaException
    {
        try {
            DocumentCodec<BsonDocument> cvt=getCodec();

            cvt.loadString(jsonText);

            if(key!=null) {
                cvt.setNewKey(key);
            }
            
            cvt.setRemoveKey(removeKey);
            return cvt.getDocument();
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    /**
     * These overloads default key to null and removeKey to false.
     */
    public BsonDocument encodeJsonToBson(String jsonText, String key)
        throws MongoSodaException {
        return encodeJsonToBson(jsonText, key, false);
    }
    
    public BsonDocument encodeJsonToBson(String jsonText, boolean removeKey)
        throws MongoSodaException {
        return encodeJsonToBson(jsonText, null, removeKey);
    }
    
    public BsonDocument encodeJsonToBson(String jsonText)
        throws MongoSodaException {
        return encodeJsonToBson(jsonText, null, false);
    }

    /**
     * Null maps to null, and raw documents are returned as they are. Any other document is
     * serialized through the codec. A codec JsonException is logged and yields an empty raw
     * document rather than an exception.
     */
    public RawBsonDocument encode(BsonDocument doc) {
        if (doc==null) {
            return null;
        }
        
        if (doc instanceof RawBsonDocument) {
            return (RawBsonDocument)doc;
        }

        try {
            DocumentCodec<BsonDocument> cvt=getCodec();
            
            cvt.loadDocument(doc);

            byte[] bsonImage=cvt.getImage();
            return new RawBsonDocument(bsonImage);
        } catch(JsonException e) {
            LOG.severe(e.getMessage());
            return BsonCodecFactory.EMPTY_RAW;
        }
    }

    /**
     * Turns a raw document into a mutable BsonDocument by copying each entry; null and non-raw
     * documents are returned unchanged. Malformed raw bytes show up during iteration and are
     * rethrown as MongoSodaException.
     */
    public BsonDocument decode(BsonDocument rawdoc) throws MongoSodaException {
        if (rawdoc==null) {
            return rawdoc;
        }
        
        if (!(rawdoc instanceof RawBsonDocument)) {
            return rawdoc;
        }

        try {
            BsonDocument doc = new BsonDocument();

            for(Map.Entry<String, BsonValue> e : rawdoc.entrySet()) {
                doc.append(e.getKey(), e.getValue());
            }

            return doc;
        }
        catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }
    
    MongoResponse getResponse() {
        return response;
    }

    public void close () {
        sodaManager.close ();
    }

    JsonFactoryProvider getJsonFactoryProvider() {
        return jProvider;
    }

    /**
     * Reply IDs are reserved from the server ten at a time. When the block runs out, nextReplyId
     * is set to the value the server returns, B. This call then returns B+1, and the next nine
     * return B+2 to B+10. Conversation IDs come from the same sequence.
     */
    public int assignReplyId() {
        if (countReplyId==0) {
            // return ten at a time to amortize the atomic increment
            // operation on the global reply_id count 
            countReplyId = 10;
            nextReplyId = global.assignReplyId(countReplyId);
        }

        --countReplyId;
        return (++nextReplyId);
    }

    /**
     * Records the error, gives it a fresh random ecid, and builds the error document with ok set
     * to 0.
     */
    private BsonDocument buildError(MongoSodaException e) {
        // Save the exception for the benefit of a later getLastError command
        putError(e);
        e.setEcid(hasher.getRandom());
        
        BsonDocument response=new BsonDocument();
        formatError(response, e);
        response.put("ok", BSON_DOUBLE_ZERO);
        return response;
    }

    private MongoOpReply buildErrorReply(MongoSodaException e) {
        return buildReply(buildError(e));
    }
    
    private MongoOpMsg buildErrorMsg(MongoSodaException e) {
        return buildReplyMsg(buildError(e));
    }

    private MongoOpCommandReply buildErrorCmd(MongoSodaException e) {
        return buildReplyCmd(buildError(e));
    }

    /**
     * Fills the thread-local OP_REPLY. responseTo is the current request ID, a new reply ID is
     * assigned, and each document is encoded to raw BSON. firstRowNum is narrowed to int for
     * startingFrom.
     */
    private MongoOpReply buildReply(List<BsonDocument> docs,
                                    long cursorNum,
                                    long firstRowNum) {
        reply.reset ();
        
        reply.setResponseTo(clientRequestId);
        reply.setRequestID(assignReplyId());
        reply.setResponseFlags(0);
        reply.setCursorId(cursorNum);
        reply.setStartingFrom((int)firstRowNum);

        reply.setNumberReturned (docs.size());
        
        for (BsonDocument doc : docs) {
            reply.addDocument(encode(doc));
        }

        return reply;
    }

    private MongoOpReply buildReply(List<BsonDocument> docs) {
        return buildReply(docs, 0, 0);
    }

    private MongoOpReply buildReply(BsonDocument doc) {
        return buildReply(Collections.singletonList(doc));
    }

    /**
     * Section 0 always carries the body. A second section named cursor is added only when docs is
     * non-null, which is why buildResponse passes null for an empty list.
     */
    private MongoOpMsg buildReplyMsg(BsonDocument doc, List<BsonDocument> docs) {
        msgReply.reset();
        msgReply.setResponseTo(clientRequestId);
        msgReply.setRequestID(assignReplyId());

        MongoOpMsg.MongoMsgSection section=msgReply.createSection();
        section.addDocument(encode(doc));

        if (docs!=null) {
            // a list of documents

            // an empty section 1 is not allowed
            section=msgReply.createSection("cursor");

            for(BsonDocument bdoc : docs) {
                section.addDocument(encode(bdoc));
            }
        }

        return msgReply;
    }

    private MongoOpMsg buildReplyMsg(BsonDocument doc) {
        return buildReplyMsg(doc, null);
    }

    /**
     * The same encoded document serves as both the metadata and the command reply, and a null body
     * becomes an empty document. Any extra documents are appended in order.
     */
    private MongoOpCommandReply buildReplyCmd(BsonDocument doc, List<BsonDocument> docs) {
        cmdReply.reset();
        cmdReply.setResponseTo(clientRequestId);
        cmdReply.setRequestID(assignReplyId());

        if (doc==null) {
            doc=EMPTY_DOCUMENT;
        }
        
        cmdReply.setMetadata(encode(doc));
        cmdReply.setCmdReply(encode(doc));

        if (docs!=null) {
            for(BsonDocument bdoc : docs) {
                cmdReply.addDocument(encode(bdoc));
            }
        }

        return cmdReply;
    }

    private MongoOpCommandReply buildReplyCmd(BsonDocument doc) {
        return buildReplyCmd(doc, null);
    }

    // builds response as OP_MSG, OP_COMMANDREPLY or OP_REPLY 
    private MongoOp buildResponse() {
        // The reply type follows the flag set on the response earlier in the request: OP_MSG,
        // OP_COMMANDREPLY, or by default OP_REPLY with the response's cursor number and first row.
        BsonDocument body=response.getBody();
        List<BsonDocument> docs=response.getDocs();
        
        if(response.isMsgReply()) {
            if(docs.size()==0) {
                docs=null;
            }

            return buildReplyMsg(body, docs);
        } else if(response.isCmdReply()) {
            return buildReplyCmd(body, docs);
        } else {
        long cursorNumber=response.getCursorNumber();
        long firstRowNum=response.getFirstRowNumber();

        // just put the metadata in a document list
        if (body!=null  &&  docs.size()==0) {
            // For OP_REPLY, a body with no documents is sent as the single document. When
            // documents are present the body is not sent, and with neither the reply has zero
            // documents.
            docs=Collections.singletonList(body);
        }
        
        return buildReply(docs, cursorNumber, firstRowNum);
        }
    }

    public long getExecStartTime() {
        return stats.getExecStartTime();
    }
    
    public MongoStats getStats() {
        return stats;
    }

    /**
     * A one-key command such as {ping: 1} is left raw; larger documents are copied by decode.
     */
    BsonDocument decodeCommand(BsonDocument doc) throws MongoSodaException
    {
        if(doc!=null && doc.size()>1) {
            // skip command decoding unless it has a payload
            doc=decode(doc);
        }

        return doc;
    }

    byte[] generateSessionId() {
        return hasher.getRandom();
    }

    /**
     * Creates a session with a random ID from hasher without making it the current session.
     */
    MongoSession createSession(String dbname) {
      byte[] uuid=generateSessionId();
      MongoSession sess=new MongoSession(uuid);
      
      if(LOG.isLoggable(Level.FINE)) {
        LOG.fine("CREATE SESSION> " + sess.getSessionKey() + " for " + dbname);
      }
      
      return sess;
    }

    /**
     * Makes a session for the client-supplied ID current for this request; execute clears it at
     * the start of the next request.
     */
    MongoSession setSession(byte[] uuid, String dbname) {
      currentSession=new MongoSession(uuid);
      if(LOG.isLoggable(Level.FINE)) {
        LOG.fine("USE SESSION> " + currentSession.getSessionKey());
      }

      return currentSession;
    }

    MongoSession getCurrentSession() {
      return currentSession;
    }

    public boolean isInTransaction() {
      return inTransaction;
    }

  /**
   * Logins authenticated on this connection, in the order they were added. The find methods scan
   * from the end, so the most recently added match wins.
   */
  final ArrayList<MongoLogin> logins = new ArrayList<>();
  
  /**
   * Returns the first login whose permissions pass a check with a null schema and every action bit
   * set (Long.MAX_VALUE), or null if none does.
   */
  public MongoLogin getDBALogin() {
    for(MongoLogin l : logins) {
      if(l.checkPermission(null, Long.MAX_VALUE)) {
        return l;
      }
    }

    return null;
  }

  /**
   * Returns a copy made under the lock, or an immutable empty list when there are no logins.
   */
  public synchronized List<MongoLogin> readLogins() {
    int sz = logins.size();

    if(sz==0) {
      return Collections.emptyList();
    }

    ArrayList<MongoLogin> arr = new ArrayList<>(sz);

    for(MongoLogin l : logins) {
      arr.add(l);
    }

    return arr;
  }
  
  /**
   * Removes every login for the database, walking backward so that removing by index does not skip
   * entries. Returns whether any were removed.
   */
  synchronized boolean logout(String dbname) {
    int n = logins.size();
    int count = 0;

    while(n>0) {
      MongoLogin l = logins.get(--n);
      
      if(dbname.equals(l.dbname)) {
        logins.remove(n);
        ++count;
      }
    }

    return count > 0;
  }

  /**
   * Returns the existing login when an equal one is already present, so callers must use the
   * returned instance.
   */
  synchronized MongoLogin addLogin(MongoLogin login) {
    int i = logins.indexOf(login);

    if(i >= 0) {
      return logins.get(i);
    }

    logins.add(login);
    return login;
  }

  MongoLogin findLogin(String dbname) {
    int n = logins.size();
    
    while (n > 0) {
      MongoLogin login = logins.get(--n);

      if (dbname.equals(login.dbname)) {
        return login;
      }
    }
    
    return null;
  }

  /**
   * Like the single-argument form, but the user name must match too.
   */
  MongoLogin findLogin(String dbname, String username ) {
    int n = logins.size();
    
    while (n > 0) {
      MongoLogin login = logins.get(--n);

      if (dbname.equals(login.dbname) && username.equals(login.username)) {
        return login;
      }
    }
    
    return null;
  }
  
  // role definition
  void loadRoles(MongoSodaHandler handler,
                 MongoLogin l) throws MongoSodaException {
    // Logins without a user ID get no roles loaded.
    if(l.userid == null)
      return;

    if(handler==null) {
        // use the login's database if handler not supplied
        handler=sodaManager.getHandler(l.dbname);
    }

    // The privilege object is attached to the login first and then filled with the roles the
    // handler reports for the user.
    MongoPrivilege priv = l.attachPrivilege(global);
    priv.setPermissions(handler.getRoles(l.userid));
  }

  /**
   * At most one authentication exchange is in progress per connection.
   */
  private Conversation conversation = null;

  Conversation startConversation (String dbname, String username) {
    // a new conversation discards an existing one
    int id = assignReplyId ();
    conversation = new Conversation(id, dbname, username);
    
    return conversation;
  }

  /**
   * A request naming another ID ends the current exchange and gets null, so the client must start
   * over. A matching ID returns the conversation unchanged.
   */
  Conversation getConversation (int id) {
    if (conversation != null && conversation.id != id) {
      // Don't continue if the challenge-response pair
      // doesn't match
      conversation = null;
    }

    return conversation;
  }

  /**
   * Returns true only when a conversation was open.
   */
  boolean endConversation() {
    if (conversation == null) {
      return false;
    }
    
    conversation = null;
    
    return true;
  }
  
  /**
   * State of one challenge-response exchange. Its identity is fixed at start. The mechanism and
   * nonce, the exchanged messages, the user's keys and a done flag are filled in as the steps
   * complete.
   */
  class Conversation {

    final int id;
    final String dbname;
    final String username;
    String method;
    String nonce;
    boolean isDone;
    byte [] userid;
    byte [] clientMsg;
    byte [] serverMsg;
    byte [] stored_key;
    byte [] server_key;
    

    private Conversation(int id, String dbname, String username) {
      this.id = id;
      this.dbname=dbname;
      this.username=username;
      isDone=false;
    }

    boolean isDone() { return isDone; }
    void setIsDone (boolean done) { isDone = done; }
    void setUserInfo (byte [] userid) { this.userid = userid; }

    void setKeyInfo (byte [] stored_key, byte [] server_key) {
      this.stored_key = stored_key;
      this.server_key = server_key;
    }

    void setCryptoInfo(String method, String nonce) {
      this.method = method;
      this.nonce = nonce;
    }

    void setMessages(byte [] clientMsg, byte [] serverMsg) {
      this.clientMsg = clientMsg;
      this.serverMsg = serverMsg;
    }
  }

    // =============================================================
    // support for getPreviousError and getLastError
    // =============================================================

    private MongoSodaException lastError=null;
    /**
     * Holds the previous request's error while the current one runs.
     */
    private MongoSodaException saveError=null;

    public MongoSodaException getLastError() {
        return lastError;
    }
    
    void saveLastError() {
        saveError=lastError;
    }

    /**
     * Puts back the error saved at the start of this execute and clears the saved copy, so a
     * second call sets lastError to null.
     */
    void restoreLastError() {
        lastError=saveError;
        saveError=null;
    }
    
    /**
     * Passing null clears the last error without logging.
     */
    void putError(MongoSodaException ex) {
      if(ex!=null) {
        logException(ex);
      }

      this.lastError=ex;
    }

    void clearErrors() {
      lastError=null;
    }

  
  private static void logException(MongoSodaException ex) {
    if(WIRE_LOG.isLoggable(Level.FINE)) {
      WIRE_LOG.fine(MongoServer.renderException(ex));
      WIRE_LOG.fine(ex.getEcidString());
    }
  }
  
  /**
   * Fills an error document: errmsg when the exception has a message (a missing one is logged
   * instead), code always, and ecid when set. codeName is prefix-code, added only for a positive
   * code with a prefix, e.g. prefix "ERR" and code 26 give "ERR-26". The caller adds ok.
   */
  public static BsonDocument formatError(BsonDocument response,
                                         MongoSodaException e) {
    String prefix = e.getErrorPrefix();
    int code = e.getErrorCode();
    String msg = e.getErrorMessage();

    if (msg==null) {
      LOG.severe("Unexpected MongoSodaException has no message \n" +
                 MongoServer.renderException(e));
    } else {
        response.put("errmsg", new BsonString(msg));
    }
      
    response.put("code", new BsonInt32(code));

    if(code>0 && prefix!=null) {
          String codeText=prefix + "-" + Integer.toString(code);
          response.put("codeName", new BsonString(codeText));
    }

    String ecid=e.getEcidString();
    
    if(ecid!=null) {
        response.put("ecid", new BsonString(ecid));
    }

    return response;
  }

  void markSecurityOp() {
    global.markSecurityOp();
  }

  /**
   * Reloads roles when the server's security timestamp is newer than the login's, or when a
   * positive auth timeout has passed since the last load. Example: timeout 100, last load at 1000
   * and request start at 1150 give 150 > 100, so roles reload. Returns whether a reload happened.
   */
  private boolean refreshPermissions(MongoLogin l, long ostamp, long cstamp)
      throws MongoSodaException {
    long tstamp = l.getPermissionTimestamp();
    boolean needRefresh = ostamp > tstamp;

    if(!needRefresh) {
      long refreshInterval = conf.getAuthTimeout();

      if(refreshInterval>0 && cstamp-tstamp>refreshInterval) {
          needRefresh=true;
      }
    }

    if(needRefresh) {
      loadRoles(null, l);
    }
      
    return needRefresh;
  }

  /**
   * Checks logins in order and returns true at the first one that allows the action on the schema.
   * Each login is refreshed just before its check, so logins after the first match are not
   * refreshed.
   */
  boolean findPermission(String schema, String col, long action)
      throws MongoSodaException {
    long cstamp = stats.getExecStartTime();
    long ostamp = global.getSecurityTimestamp();

    for(MongoLogin l : logins) {
      refreshPermissions(l, ostamp, cstamp);
    
      if(l.checkPermission(schema, action)) {
        return true;
      }
    }

    return false;
  }
  
  String dbFromSchema(String schemaName) throws MongoSodaException {
      return global.dbFromSchema(schemaName);
  }

  String schemaFromDb(String dbName) throws MongoSodaException {
    return global.schemaFromDb(dbName);
  }
  
    // Inserting a field name string into a BsonDocument is much
    // faster if we can create a BsonString ahead of time and reuse it.
  private final HashMap<String,BsonString> stringToBson=new HashMap();
          
  /**
   * Caches one BsonString per name in this context. If the map already held a value when put ran,
   * that earlier instance is returned.
   */
  BsonString stringToBson(String str) {
      BsonString bstr=stringToBson.get(str);
      if(bstr==null) {
          bstr=new BsonString(str);
          BsonString ostr=stringToBson.put(str, bstr);
          
          if(ostr!=null) {
              bstr=ostr;
          }
      }

      return bstr;
  }
  
  String nameFromCache(String name) {
    return global.nameFromCache(name);
  }

  public boolean cancelSodaOperation() {
    return sodaManager.cancelOperation();
  }

  /**
   * Marks the cursor's handler busy if the cursor has one. clearBusy, run at the end of every
   * execute, clears the busy database on the soda manager.
   */
  void setCursorBusy(MongoCursor cursor) {
      if(cursor!=null) {
          MongoSodaHandler handler=cursor.getSodaHandler();
          if(handler!=null) {
            handler.setBusy();
          }
      }
  }

  void clearBusy() {
      sodaManager.setBusyDatabase(null);
  }

  long getStartTimeNanos ()
  {
      // share the startTime of the server
      return global.getStartTimeNanos ();
  }

  /**
   * Used to accumulate help information from commands and
   * format it in a valid help() format
   */
  
  static class HelpBuilder {
      private final StringBuilder sb;
      private boolean adminOnly=false;
      
      HelpBuilder() {
          sb=new StringBuilder();
      }

      void reset() {
          sb.setLength(0);
          adminOnly=false;
      }

      void setAdminOnly() {
          adminOnly=true;
      }

      void addText(String msg) {
          sb.append(msg);
      }

      void startExample() {
          addText("\n{\n");
      }

      /**
       * Emits one line per argument: addArgument("filter", "document", true) adds   "filter" :
       * document  (optional) followed by a newline.
       */
      void addArgument(String argname, String descr, boolean optional) {
          addText("  \"");
          addText(argname);
          addText("\" : ");
          addText(descr);

          if(optional) {
              addText("  (optional)");
          }
          
          addText("\n");
      }

      void addArgument(String argname, String descr) {
          addArgument(argname, descr, false);
      }

      void endExample() {
          addText("}");
      }

      /**
       * Returns the accumulated text as {help: ...}, adding adminOnly true when set. It also
       * resets the builder so it can be reused for the next command.
       */
      BsonDocument build() {
          BsonDocument help=new BsonDocument();
          help.put("help", new BsonString(sb.toString()));

          if(adminOnly) {
              help.put("adminOnly", BsonBoolean.TRUE);
          }
          
          reset();
          return help;
      }
  }

  /**
   * Uses only the first interface the platform enumerates. Its hardware address may be null, and a
   * SocketException also yields null.
   */
  public static final byte[] getMacAddress() {
    byte[] macAddress=null;

    try {
      Enumeration<NetworkInterface> interfaces =
        NetworkInterface.getNetworkInterfaces();

      if(interfaces.hasMoreElements()) {
        NetworkInterface card=interfaces.nextElement();

        if(card!=null) {
          macAddress=card.getHardwareAddress();
        }
      }
    } catch (SocketException e) {
      // ignore -- just return null
    }

    return macAddress;
  }
  
  // =====================================================
  // static initialization
  // =====================================================

  private static void addCommand(MongoCmd cmd, boolean withLowerCase) {
    // A later registration under the same name replaces the earlier one. With withLowerCase the
    // same instance is also stored under the lower-case name, so the map can hold two keys for one
    // command.
    String cmdName = cmd.getCommandName();
    mongoCommands.put(cmdName, cmd);

    if(withLowerCase) {
        // also register the command under its lower-case name
        mongoCommands.put(cmdName.toLowerCase(), cmd);
    }
  }

  /**
   * This must be declared before the static block below. Static initializers run in source order,
   * so moving it after the block would leave it null when loadCommands runs.
   */
  private static final HashMap<String,MongoCmd> mongoCommands
    = new HashMap<String,MongoCmd> (100);

  static {
      // Commands must be loaded before loadHelp, which reads the registry.
      loadCommands();
      loadHelp();
  }
  
  /**
   * Builds a help document for the registered commands, skipping getCmdLineOpts and keeping one
   * entry per command. The entries are sorted and handed to MongoCmdStartup.
   */
  private static final void loadHelp() {
      BsonDocument commandList = new BsonDocument();

    // try to build a unique command list that omits the
    // "getCmdLineOpts" command.
      int sz=mongoCommands.size();
      HashMap<String,MongoCmd> uniqueCommands=new HashMap<>(sz);
      
      for(Map.Entry<String,MongoCmd> entry : mongoCommands.entrySet()) {
          String cmd_name=entry.getKey();

          if(cmd_name.equals("getCmdLineOpts")) {
              // skip getCmdLineOpts
              continue;
          }

          String lower_cmd_name=cmd_name.toLowerCase();

          // some commands are stored with separate hashTable entries for
          // upper/lower case.  Only allow one of the options.
          if(uniqueCommands.containsKey(lower_cmd_name) &&
             lower_cmd_name.equals(cmd_name)) {
              continue;
          }

          // Keys are lower-cased names, so a command registered as both "fooBar" and "foobar" ends
          // up with one entry. Whatever order the map yields, the lower-case key is skipped when
          // already present and the mixed-case key overwrites.
          uniqueCommands.put(lower_cmd_name, entry.getValue());
      }
      
      sz=uniqueCommands.size();
      int i=0;
      MongoCmd [] all_commands=new MongoCmd[sz];

      for(MongoCmd cmd : uniqueCommands.values()) {
          all_commands[i++]=cmd;
      }
      
      // Sorting uses MongoCmd's natural ordering, so the help list has a fixed order whatever the
      // hash order was.
      Arrays.sort(all_commands);

      HelpBuilder builder = new HelpBuilder ();

      // Each command writes its own help into the builder; build resets the builder, and reset is
      // also called before each command.
      for(MongoCmd cmd : all_commands) {
          builder.reset();
          
          cmd.getCommandInfo(builder);
          commandList.put(cmd.getCommandName(), builder.build());
      }

      MongoCmdStartup.populateCommandList(commandList);
  }

  public int getRequestId() {
      return clientRequestId;
  }

  /**
   * Registers one shared instance per command; when two instances report the same command name,
   * the later registration wins.
   */
  private static final void loadCommands() {
      // normal mongo remote commands

    MongoCmd cmd = new MongoCmdInsert ();
    addCommand(cmd, false);

    cmd = new MongoCmdFind ();
    addCommand(cmd, false);
    
    cmd = new MongoCmdUpdate ();
    addCommand(cmd, false);
    
    cmd = new MongoCmdDelete ();
    addCommand(cmd, false);
    
    cmd = new MongoCmdGetMore ();
    addCommand(cmd, false);
    
    cmd = new MongoCmdKillCursors ();
    addCommand(cmd, false);
    
    cmd = new MongoCmdDml(1);
    addCommand(cmd, true);
    
    // driver startup commands
    cmd = new MongoCmdStartup(7);
    addCommand(cmd, false);
    
    cmd = new MongoCmdStartup(1);
    addCommand(cmd, true);
    
    cmd = new MongoCmdStartup(10);
    addCommand(cmd, true);
    
    cmd = new MongoCmdStartup(9);
    addCommand(cmd, true);
    
    cmd = new MongoCmdStartup(2);
    addCommand(cmd, false);
    
    cmd = new MongoCmdStartup(3);
    addCommand(cmd, true);

    cmd = new MongoCmdStartup(4);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(6);
    addCommand(cmd, true);

    cmd = new MongoCmdStartup(8);
    addCommand(cmd, true);

    cmd = new MongoCmdStartup(11);
    addCommand(cmd, false);
    
    cmd = new MongoCmdStartup(12);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(16);
    addCommand(cmd, false);
    
    cmd = new MongoCmdStartup(5);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(13);
    addCommand(cmd, false);

    // authentication commands
    cmd = new MongoCmdAuth(1);
    addCommand(cmd, false);
    
    cmd = new MongoCmdAuth(2);
    addCommand(cmd, false);

    cmd = new MongoCmdAuth(3);
    addCommand(cmd, false);
    
    cmd = new MongoCmdAuth(4);
    addCommand(cmd, false);
    
    cmd = new MongoCmdAuth(5);
    addCommand(cmd, false);

    // user management commands
    cmd = new MongoCmdUser(1);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(2);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(3);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(4);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(5);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(6);
    addCommand(cmd, false);
    
    cmd = new MongoCmdUser(7);
    addCommand(cmd, false);

    // role management commands
    cmd = new MongoCmdRole(6);
    addCommand(cmd, false);
    
    // instance administration commands
    cmd = new MongoCmdInstAdmin (14);
    addCommand(cmd, true);

    cmd = new MongoCmdInstAdmin (6);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (7);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin (3);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (12);
    addCommand(cmd, true);
    
    cmd = new MongoCmdInstAdmin (4);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (11);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin (8);
    addCommand(cmd, false);
      
    cmd = new MongoCmdInstAdmin (13);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (9);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin (10);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (16);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin (18);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (17);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (15);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (5);
    addCommand(cmd, false);
    
    cmd = new MongoCmdInstAdmin (19);
    addCommand(cmd, false);
      
    // session management commands
    cmd = new MongoCmdSessions(1);
    addCommand(cmd, true);

    cmd = new MongoCmdSessions(2);
    addCommand(cmd, true);

    cmd = new MongoCmdSessions(5);
    addCommand(cmd, false);
    
    cmd = new MongoCmdSessions(4);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(6);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(3);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(7);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(8);
    addCommand(cmd, false);
    
    // commands used by aggregation
    cmd = new MongoCmdAggregate(3);
    addCommand(cmd, false);

    cmd = new MongoCmdAggregate(4);
    addCommand(cmd, false);

    cmd = new MongoCmdAggregate(1);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(14);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(15);
    addCommand(cmd, false);

    // diagnostic commands
    cmd = new MongoCmdDiagnostic(1);
    addCommand(cmd, false);

    cmd = new MongoCmdDiagnostic(2);
    addCommand(cmd, false);
  }

  /**
   * Created on first use; if the server returns null, the next call tries again. The factory is
   * given this context's JSON factory provider.
   */
  public DocumentCodecFactory getTranscoderFactory()
  {
      if (transcoderFactory==null) {
          transcoderFactory=MongoServer.createTranscoderFactory();

	  if (transcoderFactory!=null) {
	      transcoderFactory.setFactoryProvider(jProvider);
	  }
      }

      return  transcoderFactory;
  }

  /**
   * Builds an OP_REPLY error with ok 0, the message's text, and its key as the code.
   */
  public MongoOp getRequestRateExceeded() {
      return error(MongoMessage.RR_CON_LIMIT_EXCEEDED,
                   "RequestRateExceeded");
  }

  /**
   * Used outside execute, so the request ID is set here for responseTo before the reply is built.
   */
  public MongoOp getConnectRateExceeded(int requestId) {
      this.clientRequestId = requestId;
      
      return error(MongoMessage.RR_CON_RATE_EXCEEDED,
                   "ConnectionRateExceeded");
  }

  public MongoOp getConnectTotalExceeded(int requestId) {
      this.clientRequestId = requestId;
      return error(MongoMessage.RR_CON_LIMIT_EXCEEDED,
                   "ConnectionTotalExceeded");
  }

  /**
   * initResponse is needed because these errors may be built before any execute on this thread.
   * The reply is always OP_REPLY, whatever the client sent.
   */
  private MongoOp error(MongoMessage msg, String codeName) {
      initResponse();

      return buildReply(new BsonDocument()
                        .append("ok", new BsonDouble(0.0))
                        .append("errmsg", new BsonString(msg.get()))
                        .append("code", new BsonInt32(msg.getKey()))
                        .append("codeName", new BsonString(codeName)));
  }

    /**
     * Records a protocol violation on this connection.
     *
     * @return 'true' while the number of protocol violations
     *         is below MAX_VIOLATIONS.
     */
    public boolean protocolViolation() {
        // Example with the default of 50: calls 1 to 49 return true, and the 50th and later calls
        // return false.
        ++protocolViolations;
        return (protocolViolations<MAX_VIOLATIONS);
    }

    /**
     * Indicates if we are running in load-balanced mode.
     *
     * @return 'true' if the configured load-balanced port is 0, or
     *         matches the load balancer port of this connection.
     */
    public boolean isLoadBalanced() {
        // A configured port of 0 accepts every connection, and a configured 9000 accepts only
        // connections whose balancer port is 9000. A connection with the default port of -1 never
        // matches a non-zero configuration.
        int configuredPort=getConfiguration().getLoadBalancedPort();
        
        return (configuredPort==0  ||
                (getLoadBalancerPort()>0  && configuredPort==getLoadBalancerPort()));
    }

  public boolean isHanshake () {
      return handshake;
  }

  public void setHandshake () {
      this.handshake = true;
  }
}
