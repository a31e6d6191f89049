/*
 * Runs the find command from three entry points. The first takes a command document and the second
 * a legacy query op; both copy their arguments into instance fields. runAggregate sets those
 * fields directly instead. runFind then reads the fields and takes one of two routes. When a
 * one-entry filter yields a key, it fetches that single document. Otherwise it turns a
 * single-operator _id range into startKey/order/include, rewrites the filter and folds in the
 * sort, and builds SODA filter and projection documents. It then records a plan text for explain,
 * or opens a cursor, fills the first batch and either closes the cursor or stores it for getMore.
 * reset clears every field so an instance can be reused.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.List;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implementation of the MongoDB 'find' command.
 * 
 *
 */
class MongoCmdFind extends MongoCmd
{
	String dbName;
	String collName;
	int skip= 0;
	/**
	 * reset sets this to -1, and executeCmd maps an explicit zero to -1 too, so both cases reach
	 * findDocuments as -1.
	 */
	int limit;
	int maxTimeMS= 0;
	BsonDocument filter;

	/**
	 * Filled only by runFind in explain mode and read back through getPlanText; it stays null on
	 * the single-key route.
	 */
	String planText= null;
	BsonValue hint;
	BsonDocument sort;
	BsonDocument selector;
	int batchSize;
	boolean singleBatch;
	boolean keysOnly;
	/**
	 * Assigned only when runFind reaches findDocuments; runAggregate returns this field, so it is
	 * null after reset when runFind returns earlier.
	 */
	private MongoCursor cursor= null;

	/**
	 * Set only by runAggregate; runFind then skips the access log, and if pipeline is also set it
	 * returns before filling any batch.
	 */
	private boolean isAggregate= false;
	private boolean pipeline= false;

	public
	MongoCmdFind(MongoContext ctx)
	{
		super(ctx);
	}

	public
	MongoCmdFind()
	{
	}

	@Override
	void
	reset()
	{
		super.reset();
		dbName= null;
		collName= null;
		skip= 0;
		limit= -1;
		batchSize= MongoContext.DEFAULT_BATCH_SIZE;
		maxTimeMS= 0;
		singleBatch= false;
		keysOnly= false;
		filter= null;
		sort= null;
		selector= null;
		planText= null;
		hint= null;
		cursor= null;
		isAggregate= false;
		pipeline= false;
	}

	@Override
	protected String
	getCommandName(int subType)
	{
		return "find";
	}

	@Override
	public void
	getCommandInfo(MongoContext.HelpBuilder builder)
	{
		builder.addText(MongoMessage.HLP_FIND.get());
		builder.startExample();
		builder.addArgument(this.getCommandName(), "<collection name>");
		builder.addArgument("skip", "<number of rows to skip>", true);
		builder.addArgument("limit", "<maximum number of rows to find>", true);
		builder.addArgument("batchSize", "<number of rows to return>", true);
		builder.addArgument("singleBatch", "<boolean>", true);
		builder.addArgument("returnKey", "<boolean>", true);
		builder.addArgument("filter", "{filter condition}", true);
		builder.addArgument("sort", "{order by condition}", true);
		builder.addArgument("projection", "{projection condition}", true);
		builder.endExample();
	}

	@Override
	public MongoCmdFind
	copy(MongoContext newCtx)
	{
  	return new MongoCmdFind(newCtx);
	}

	@Override
	public void
	writeLog(JsonGenerator gen)
	{
 		logCol(gen, this.dbName,this.collName);
 	}

	@Override
	public BsonDocument
	getFilter()
	{
  	return this.filter;
	}

	@Override
	public String
	getPlanText()
	{
  	return this.planText;
	}

	@Override
	public void
	executeCmd(String dbname, BsonDocument cmd,
             List<BsonDocument> data)
		throws MongoSodaException
	{
  	dbName= dbname;
  	// Collation is checked before the session is set, so an unsupported collation fails the
  	// command without touching the session.
  	BsonDocument collation= this.getDocumentField(cmd,"collation", false);
  	if(collation != null){
      if(!checkCollation(collation)){
        throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION,this.commandName,"collation");
      }
    }
  	this.setSessionFromMsg(dbname, cmd);
  	try {
     	// The collection name is the value of the command's own key, e.g. {find: "orders"} gives
     	// "orders".
     	this.collName= this.getStringValue(cmd, this.commandName, true);
     	this.skip= BsonJsonUtils.getNumAsInt32(cmd, "skip", this.skip, true);
     	this.limit= BsonJsonUtils.getNumAsInt32(cmd, "limit", this.limit, true);
     	if(this.limit == 0){
        this.limit= -1;
      }
     	this.batchSize= BsonJsonUtils.getNumAsInt32(cmd, "batchSize",
                                                      this.batchSize, true);
     	this.singleBatch= this.getBooleanDefaulted(cmd, "singleBatch", false);
     	this.keysOnly= this.getBooleanDefaulted(cmd, "returnKey", false);
     	this.filter= this.getDocumentField(cmd, "filter", false);
     	this.sort= this.getDocumentField(cmd, "sort", false);
     	this.selector= this.getDocumentField(cmd, "projection", false);
     	this.maxTimeMS= BsonJsonUtils.getNumAsInt32(cmd, "maxTimeMS", 0, true);
			// Kept as a raw BsonValue and passed unchanged to getDocument, combineFilterSort,
			// explainFind and findDocuments.
			this.hint= cmd.get("hint");
		} 
    catch (BsonInvalidOperationException e) {
     	throw new MongoSodaException(e);
		}
  	this.runFind();
  	// In explain mode no cursor body is built; the caller reads planText instead.
  	if(!explain){
    	response.makeCursorBody(true, true);
    }
	}

	@Override
	public void
	executeCmd(MongoOp op)
		throws MongoSodaException
	{
  	MongoOpQuery query= (MongoOpQuery) op;
  	this.dbName= query.getDbName();
  	this.collName= query.getCollectionName();
  	this.filter= query.getQuery();
  	this.selector= query.getReturnFieldsSelector();
  	if(this.filter != null){
      // A legacy query may wrap its parts as {query: ..., orderby: ...}; orderby must be read
      // first, because the next line replaces filter with the inner query.
      if(this.filter.containsKey("query")){
        this.sort= this.getDocumentField(this.filter, "orderby", false);
        this.filter= this.getDocumentField(this.filter, "query", true);
      }
    }
  	this.skip= query.getNumberToSkip();
  	this.batchSize= query.getNumberToReturn();
  	query.getFlags();
  	this.singleBatch= false;
  	// numberToReturn is interpreted as follows: 0 gives the default batch, 1 gives a single batch
  	// of one, and a negative value gives a single batch of its absolute value. For example, -5
  	// gives batchSize 5, singleBatch true and limit 5. Any other value leaves limit as it was.
  	if(this.batchSize == 0){
   		this.batchSize= MongoContext.DEFAULT_BATCH_SIZE;
    } 
    else if(this.batchSize == 1){
     	this.singleBatch= true;
    } 
    else if(this.batchSize < 0){
     	this.singleBatch= true;
     	this.batchSize= -this.batchSize;
    }
  	if(this.singleBatch){
   		this.limit= this.batchSize;
    }
  	this.runFind();
	}

 	/**
 	 * Runs a find for an aggregation without parsing a command. If pipeline is true, no batch is
 	 * filled and no cursor body is made, so the caller gets the open cursor to read itself.
 	 */
 	MongoCursor
	runAggregate(String db, String coll,
             BsonDocument filter, BsonDocument selector,
             BsonDocument sort, int skip, int limit,
             boolean pipeline)
  	throws MongoSodaException
	{
  	this.dbName= db;
  	this.collName= coll;
  	this.filter= filter;
  	this.selector= selector;
  	this.sort= sort;
  	this.skip= skip;
  	this.limit= limit;
  	this.isAggregate= true;
  	this.pipeline= pipeline;
  	this.runFind();
  	if(!pipeline){
    	response.makeCursorBody(true, true);
    }
  	return this.cursor;
	}

	private void 
  runFind()
    throws MongoSodaException
	{
  	// Only direct, non-explain finds write db and coll to the request log.
  	if(!explain && !isAggregate){
    	MongoAccessLog.RequestLog writer= ctx.getRequestLog();
    	writer.write("db", dbName);
    	writer.write("coll", collName);
    }
		this.sodaHandler= mgr.getHandler(dbName);
  	this.checkPermission(this.collName, MongoPrivilege.READ);
  	response.setNamespace(dbName+"."+collName);

  	// When setCollection returns false the command ends here with an empty result and no cursor.
  	if(!sodaHandler.setCollection(collName, commandName)){
    	return;
    }

  	// Single-key route: it needs no projection, no returnKey, a positive batch size and a filter
  	// with exactly one entry from which extractKey gets a key.
  	if((selector == null) &&
     	(filter != null) &&
     	(keysOnly == false) &&
     	(batchSize > 0) &&
     	(filter.size() == 1)){
    	String soid= BsonJsonUtils.extractKey(filter);
    	if(soid != null){
      	if(explain){
        	return;
        }
      	OracleDocument docval= this.sodaHandler.getDocument(soid, this.hint);
      	// A missing document gives an empty result, not an error.
      	if (docval == null){
        	return;
        }
      	BsonDocument bdoc= this.sodaHandler.convertDocumentToBson(docval, soid,
                                                                 false); 
      	response.getDocs().add(bdoc);
      	return;
    	}
  	}
  	boolean excludeKeys= false;
  	boolean missingKeys= false;
  	OracleDocument ofilter= null;
  	OracleDocument oselector= null;
  	String startKey= null;
  	// order is 1 for a lower bound ($gt/$gte), -1 for an upper bound ($lt/$lte) and 0 for none;
  	// include marks an inclusive bound; ascend is the key scan direction.
  	int order= 0;
  	boolean include= false;
  	boolean ascend= true;
  	if(filter != null){
    	BsonValue keyVal= filter.get("_id");
    	if(keyVal != null && keyVal.isDocument()){
      	BsonDocument keyDoc= (BsonDocument) keyVal;
      	String key= null;
      	// Only a one-operator _id document is mapped. For example, {_id: {$gte: "k5"}} gives
      	// keyVal "k5", order 1 and include true.
      	if(keyDoc.size() == 1){
        	if(keyDoc.containsKey("$gt")){
          	keyVal= keyDoc.get("$gt");
          	order= 1;
          	key= "$gt";
        	} 
        	else if(keyDoc.containsKey("$gte")){
          	keyVal= keyDoc.get("$gte");
          	order= 1;
          	include= true;
          	key= "$gte";
        	} 
					else if(keyDoc.containsKey("$lt")){
          	keyVal= keyDoc.get("$lt");
          	order= -1;
          	key= "$lt";
        	} 
					else if(keyDoc.containsKey("$lte")){
          	keyVal= keyDoc.get("$lte");
          	order= -1;
          	include= true;
          	key= "$lte";
        	}
      	}
      	// Numeric and Decimal128 key values never become startKey, so those conditions stay in the
      	// filter.
      	if((keyVal != null) &&
          	!keyVal.isNumber() && !keyVal.isDecimal128()){
        	startKey= BsonJsonUtils.getKeyAsString(keyVal);
      	}
      	// Once the bound is captured, _id is removed from the filter document in place so it is
      	// not applied twice; an emptied filter becomes null and no filter document is built.
      	if(startKey != null){
				  filter.remove("_id");
				  if(filter.isEmpty()){
            filter= null;
          }
        }
    	}
    	// When no _id range was taken, getKeyFromFilter may still supply a startKey, but the
    	// filter keeps its entries and order stays 0.
    	if((startKey == null) && (filter != null)){
      	keyVal= BsonJsonUtils.getKeyFromFilter(filter);
      	if(keyVal != null){
        	startKey= BsonJsonUtils.getKeyAsString(keyVal);
        }
    	}
  	}
  	if(filter != null){
    	filter= MongoCmdDml.rewriteFilter(this, filter);
    }
  	if(sort != null){
    	// A sort on _id alone is expressed through ascend when there is a startKey. For example,
    	// {_id: -1} gives direction -1 and ascend false. A missing value gives 0, which also means
    	// descending.
    	if(startKey != null && sort.size() == 1 && sort.containsKey("_id")){
      	int direction= BsonJsonUtils.getNumAsInt32(sort, "_id",
                                                   0, false);
      	ascend= (direction > 0);
      	sort= null;
    	}
    	if(sort != null){
          // Any other sort is merged into the filter document together with the hint.
          filter= MongoCmdDml.combineFilterSort(filter, sort, hint);
      }
  	}
  	if(filter != null){
    	String jsonText= this.ctx.printBsonToJson(filter);
    	ofilter= this.sodaHandler.createDocument(jsonText);
  	}
  	if(selector != null && keysOnly == false){
    	// When _id is not switched off (it defaults to true if absent) and the first projection
    	// entry is a nonzero number, as in {name: 1}, the cursor is told about missing keys. {_id:
    	// 0} instead sets excludeKeys.
    	if(BsonJsonUtils.getAsBoolean(selector, "_id", true)){
      	if(selector.size() > 0){
        	BsonValue idval= selector.get(selector.getFirstKey());
        	if(idval.isNumber() && idval.asNumber().intValue() != 0){
          	missingKeys= true;
          }
      	}
    	} 
			else {
      	excludeKeys= true;
      }
    	if(excludeKeys){
      	this.ctx.decode(selector).remove("_id");
      }
    	// An empty projection after removing _id produces no SODA selector.
    	if(selector.size() > 0){
      	String jsonText= this.ctx.printBsonToJson(MongoCmdDml.translateProjection(selector));
      	oselector= sodaHandler.createDocument(jsonText);
    	}
  	}
  	if(explain){
    	planText= sodaHandler.explainFind(ofilter, oselector, skip, limit,keysOnly,
                                       startKey, order, include, ascend, hint);
    	return;
  	}
    cursor= sodaHandler.findDocuments(ofilter, oselector, skip, limit,keysOnly, 
                                      startKey, order, include, ascend, hint); 
  	// A null cursor from findDocuments is reported as an operation failure.
  	if(cursor == null){
     	throw this.buildException(MongoMessage.RR_OPERATION_FAILED,this.commandName);
  	}
  	if(excludeKeys){
    	cursor.setKeyRemoval(excludeKeys);
    }
  	if(missingKeys){
    	cursor.setKeyMissing(missingKeys);
    }
  	// For a pipeline aggregate the cursor is returned unfilled; the busy marking and unlocking
  	// below are not done here.
  	if (this.isAggregate){
    	if(pipeline){
      	return;
      }
  	} 
  	try {
    	// The busy mark is set before filling, and the finally block clears it and unlocks the
    	// cursor even if filling throws.
    	this.ctx.setCursorBusy(cursor);
    	// A true result from fillFromCursor is treated like singleBatch, so the cursor is closed
    	// below.
    	if(this.response.fillFromCursor(cursor, this.batchSize, ctx)){
      	this.singleBatch= true;
      }
    	int size= this.response.getDocs().size();
    	this.ctx.logAttrs().put("n", size);
    	// With a single batch the cursor is closed and 0 is reported as the cursor id. Otherwise
    	// it is tagged with the session and READ privilege, which getMore checks, and stored with
    	// the manager.
    	if(this.singleBatch){
      	cursor.close();
      	this.response.setCursorInfo(0L, response.getFirstRowNumber());
    	} 
			else {
      	cursor.setSession(this.ctx.getCurrentSession());
      	cursor.setPrivilegeLevel(MongoPrivilege.READ);
				if(this.ctx.isIncompleteCursor()){
        	cursor.setIncomplete();
        }
      	mgr.storeCursor(cursor);
    	}
  	} 
		catch(IOException e){
   		throw new MongoSodaException(e);
     } 
		finally {
    	this.ctx.clearBusy();
    	cursor.unlock();
  	}
	}
}
