/*
 * Runs getMore, which continues a cursor that an earlier find stored. The command path and the
 * legacy op path fill the fields, then runFetch looks the cursor up in the local manager. If the
 * cursor is missing there and cursors are shared, runFetch sends a getMore command through the
 * cluster; the static runFetch answers it with data, getMore and errorMsg fields. A local cursor
 * must match the collection, lock, session and privilege before a batch is read. The cursor is
 * then closed or kept for the next call.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Implementation of the MongoDB 'getMore' command.
 * Fetches another batch of data from a cursor.
 * 
 *
 */
public class MongoCmdGetMore extends MongoCmd
{
	/**
	 * The command key, whose value is the cursor number; the static runFetch reads it as a 64-bit
	 * integer.
	 */
	public static final String CMD_GET_MORE= "getMore";
  /**
   * Optional field in a cluster reply; when absent, the first row number reported is 0.
   */
  static final String FIRST_ROW_NUM= "firstRowNumber";

	private String dbName= null;
  private String collName= null;
	/**
	 * 0 in a reply tells the client the cursor is finished, as set after the last batch.
	 */
	private long cursorNum= 0L;
	private int batchSize= 0;
	private int maxTimeMS= 0;

  public
  MongoCmdGetMore(MongoContext ctx)
  {
  	super(ctx);
  }
 
public
MongoCmdGetMore()
{
}

	@Override
	void
	reset()
  {
		super.reset();
		dbName= null;
  	collName= null;
  	cursorNum= 0L;
  	batchSize= 0;
  	maxTimeMS= 0;
	}

	@Override
	protected String
  getCommandName(int subType)
	{
		return CMD_GET_MORE;
	}

	@Override
	public void
  getCommandInfo(MongoContext.HelpBuilder builder)
	{
  	builder.addText(MongoMessage.HLP_GETMORE.get());
  	builder.startExample();
  	builder.addArgument(this.getCommandName(), "<cursor number>");
  	builder.addArgument("collection", "<collection name>", false);
  	builder.addArgument("batchSize", "<number of rows>", true);
  	builder.endExample();
        }

        @Override
public MongoCmdGetMore
  copy(MongoContext newCtx)
	{
  	return new MongoCmdGetMore(newCtx);
	}

@Override
	public void
  writeLog(JsonGenerator gen)
	{
  	gen.writeKey("cursorNum");
  	gen.write(this.cursorNum);
	}

        @Override
	public void
  executeCmd(String dbname,  BsonDocument cmd,
             List<BsonDocument> data)
		throws MongoSodaException
	{
  	this.dbName= dbname;
  	this.setSessionFromMsg(this.dbName, cmd);
  	try{
     	// The cursor number is the value of the command key, e.g. {getMore: 42, collection: "c"}
     	// gives 42; the collection field is required.
     	this.cursorNum= this.getLongValue(cmd, this.commandName, true);
		  this.collName= this.getStringValue(cmd, "collection", true);
		  this.batchSize= BsonJsonUtils.getNumAsInt32(cmd, "batchSize",
                                                   0, true);
  		this.maxTimeMS= BsonJsonUtils.getNumAsInt32(cmd,"maxTimeMS",
                                                   0, true);
     
  		// Logging happens only after every field parsed, so a malformed command writes nothing to
  		// the request log.
  		MongoAccessLog.RequestLog writer= ctx.getRequestLog();
  		writer.write("db",this.dbName);
  		writer.write("coll",this.collName);
  		writer.write("cursor", this.cursorNum);
		} catch (BsonInvalidOperationException e){
		throw new MongoSodaException(e);
             }
   	this.runFetch();
  	this.response.makeCursorBody(true, false);
	}

	@Override
	public void
  executeCmd(MongoOp op)
		throws MongoSodaException
	{
  	// The legacy op carries no maxTimeMS, and no cursor body is built on this path.
  	MongoOpGetMore fetcher= (MongoOpGetMore)op;
  	this.cursorNum= fetcher.getCursor();
        this.dbName= fetcher.getDbName();
        this.collName= fetcher.getCollectionName();
  	this.batchSize= fetcher.getNumberToReturn();
        this.runFetch();
	}

	private void
  runFetch()
	  throws MongoSodaException
	{
  	// A batch size of 0 means no cap, so the rest of the cursor is returned in one batch.
  	if(this.batchSize == 0){
      this.batchSize= Integer.MAX_VALUE;
    }
  	MongoSodaManager mgr= this.ctx.getSodaManager();
  	MongoCursor cursor= mgr.getCursor(this.cursorNum);
  	if(cursor == null){
    	if (!ctx.getConfiguration().isCursorShared()){
        throw this.buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
                                  Long.toString(this.cursorNum));
                }
    	MongoCluster cluster= this.ctx.getSharedServices().getCluster(); 
    	// The forwarded command uses the same field names and types that the static runFetch
    	// reads: a 64-bit cursor, a collection string and a 32-bit batchSize.
    	BsonDocument cmd= new BsonDocument();
    	cmd.put(this.commandName, new BsonInt64(this.cursorNum));
    	cmd.put("collection", new BsonString(this.collName));
    	cmd.put("batchSize", new BsonInt32(this.batchSize));
    	BsonDocument result= cluster.getMore(this.cursorNum,
                                           this.dbName,this.dbName, cmd);
    	// A reply with data succeeded. Its getMore field, set to 0 when the remote cursor is
    	// exhausted, replaces the cursor number; otherwise the old number is kept.
    	if(result.containsKey("data")){
      	List<BsonDocument> docs= response.getDocs();
      	BsonArray data= result.getArray("data");
      	for(BsonValue doc: data){
        	docs.add((BsonDocument) doc);
        }
      	this.cursorNum=
            result.containsKey(this.commandName) ? 
              result.getInt64(this.commandName).getValue() : this.cursorNum;
      	long firstRow= 0L;
					if(result.containsKey(FIRST_ROW_NUM)){
         		firstRow= result.getInt64(FIRST_ROW_NUM).getValue();
        }
      	response.setCursorInfo(this.cursorNum, firstRow);
				response.setNamespace(dbName+"."+collName);
      	return;
    	}
    	// A reply with neither data nor errorMsg, as the static runFetch gives for an unknown
    	// cursor, ends as cursor-not-found.
    	if(result.containsKey("errorMsg")){
      	String errMesg= result.getString("errorMsg").getValue();
				throw new MongoSodaException(errMesg);
    	}
    	throw this.buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
                                  Long.toString(this.cursorNum));
  	}
  	String curColl= cursor.getCollectionName();
		// A cursor opened on another collection is rejected; a cursor with no collection name
		// accepts any.
		if((curColl != null) && !this.collName.equals(curColl)){
    	throw this.buildException(MongoMessage.RR_INVALID_ARGUMENT, this.collName, 
                                  "collection");
    }
  	// The lock is taken before the try, so the finally block only unlocks a cursor this call has
  	// locked.
  	if(!cursor.getLock(1)){
   		throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }
  	try{
    	// A session mismatch and a failed privilege check are both reported as cursor-not-found,
    	// not as a permission error.
    	if(!cursor.checkSession(this.ctx.getCurrentSession())){
      	throw this.buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
                                  Long.toString(this.cursorNum));
      }
    	String schemaName= cursor.getSchemaName();
    	long privLevel= cursor.getPrivilegeLevel();
    	// The privilege check runs only when the cursor has a schema name and a nonzero privilege
    	// level.
    	if(schemaName != null && privLevel != 0 &&
       	!checkPermission(schemaName, null, privLevel, false)){
      	throw this.buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
                                  Long.toString(this.cursorNum));
      }
    	if(cursor.getLastUsedTime() < 0){
      	throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      }
    	cursor.touch(this.ctx.getExecStartTime());
    	String name= cursor.getCollectionName();
    	if(name != null){
      	this.collName= name;
      }
    	this.sodaHandler= cursor.getSodaHandler();
    	if(this.sodaHandler != null){
      	name= this.sodaHandler.getAccountName();
      	// The database name is replaced by the handler's account name when they differ (ignoring
      	// case), so the namespace names the cursor's real owner.
      	if(name != null && !name.equalsIgnoreCase(this.dbName)){
        	this.dbName= name;
        }
    	}
    	this.response.setNamespace(this.dbName+"."+this.collName);
    	this.ctx.setCursorBusy(cursor);
    	// A true result closes the cursor and reports 0. Otherwise the cursor is touched again so
    	// its idle time counts from this fetch.
    	if(this.response.fillFromCursor(cursor, this.batchSize, this.ctx)){
     		mgr.closeCursor(this.cursorNum);
     	 	response.setCursorInfo(0L, response.getFirstRowNumber());
    	} 
    	else {
      	cursor.touch(this.ctx.getExecStartTime());
    	}
    	int size= this.response.getDocs().size();
    	this.ctx.logAttrs().put("n", size);
  	}
  	finally {
    	this.ctx.clearBusy();
    	cursor.unlock();
  	}
	}
 
/**
 * Serves a getMore forwarded by a peer and returns a reply document instead of filling a response.
 * It does no session or privilege check. The cmd reads run outside the try, so a missing or
 * wrongly typed field throws to the caller. An unknown cursor gives an empty reply.
 */
static public BsonDocument
  runFetch(String db, MongoServer global, BsonDocument cmd)
  throws MongoSodaException
{
BsonDocument result= new BsonDocument();
	long cursorNum= cmd.getInt64(CMD_GET_MORE).getValue();
	int batchSize= cmd.getInt32("batchSize").intValue();
	String collName= cmd.getString("collection").getValue();
  MongoCursor cursor= global.getCursor(cursorNum);
	if (cursor == null){
    return result;
  }
	String curColl= cursor.getCollectionName();
	if((curColl != null) && !collName.equals(curColl)){
    throw buildException(MongoMessage.RR_INVALID_ARGUMENT, collName,"collection");
  }
	if(!cursor.getLock(1)){
    throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
  }
	try{
  		if(cursor.getLastUsedTime() < 0){
				throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
		}
		cursor.touch(System.currentTimeMillis());
		String name= cursor.getCollectionName();
		if(name != null){
			collName= name;
		}
		MongoSodaHandler sodaHandler= cursor.getSodaHandler();
		sodaHandler.setBusy();
		List<BsonDocument> docs= new ArrayList<BsonDocument>();
		cursor.getNextRowNumber();
		// Copies at most batchSize rows. For example, batchSize 3 over 5 remaining rows returns 3,
		// leaves the cursor open and adds no getMore field, so the caller keeps its cursor number.
		while(cursor.hasNext() && (batchSize > 0)){
			docs.add(cursor.next());
			batchSize--;
		}
		// An exhausted cursor is closed here, and getMore 0 tells the caller it is finished.
		if(!cursor.hasNext()){
			global.closeCursor(cursorNum);
			result.put(CMD_GET_MORE, new BsonInt64(0));
		}
		result.put("data", new BsonArray(docs));
	}
	catch(Exception e){
  	result.put("errorMsg", new BsonString(e.getMessage()));
		return result;
	}
	finally{
		cursor.unlock();
  }
	return result;
	}
}
