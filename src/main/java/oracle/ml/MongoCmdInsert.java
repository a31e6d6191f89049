/*
 * Runs the insert command from a command document or a legacy insert op. Both fill the fields and
 * call runInsert, which gets the database handler and creates the database if the first lookup
 * fails. runInsert then checks permissions, converts every BSON document to a SODA document and
 * writes them all in one putDocuments call. Only the command path passes a reply body. There a
 * write failure is recorded in the body with a count of 0, while the op path rethrows it.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;

class MongoCmdInsert extends MongoCmd
{
  String dbName;
  String collName;
  /**
   * Set from the lowest bit of the legacy op flags.
   */
  boolean continueOnError;

  List<BsonDocument> documents;

  public
MongoCmdInsert(MongoContext ctx)
{
	super(ctx);
}

public
MongoCmdInsert()
{
}

	@Override
	void
	reset()
	{
  	super.reset();
  	dbName= null;
  	collName= null;
  	documents= null;
  	continueOnError= false;
	}

	public String
	getCollection()
	{
  	return this.collName;
	}

	public String
	getDatabase()
	{
  	return this.dbName;
	}

	@Override
	protected String
	getCommandName(int subType)
	{
  	return "insert";
	}

	@Override
	public void
	writeLog(JsonGenerator gen)
	{
  	logCol(gen, this.dbName, this.collName);
	}

	@Override
	public void
	getCommandInfo(MongoContext.HelpBuilder builder)
	{
		builder.addText(MongoMessage.HLP_INSERT.get());
		builder.startExample();
		builder.addArgument(getCommandName(), "<collection name>");
		builder.addArgument("documents", "[...]");
		builder.endExample();
	}

	@Override
	public MongoCmdInsert
	copy(MongoContext newCtx)
	{
  	return new MongoCmdInsert(newCtx);
	}

	@Override
	public void
	executeCmd(String dbname, BsonDocument cmd,
             List<BsonDocument> data)
		throws MongoSodaException
	{
  	this.dbName= dbname;
  	try {
     	this.collName= this.getStringValue(cmd, this.commandName, true);
     	this.getBooleanDefaulted(cmd, "ordered", true);
     	// Documents come from the command's array or, failing that, from the separate data list;
     	// having neither is a missing-argument error, and an empty list is an empty-argument
     	// error.
     	this.documents= this.getDocuments(cmd, "documents", true);
     	if(this.documents == null){
        this.documents= data;
      }
     	if(this.documents == null){
       	throw buildException(MongoMessage.RR_MISSING_ARGUMENT,"documents",this.commandName);
      }
     	if(this.documents.size() == 0){
       	throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "documents", this.commandName);
      }
		} 
    catch (BsonInvalidOperationException e){
     	throw new MongoSodaException(e);
		}
  	this.runInsert(response.initBody());
	}

	@Override
	public void
	executeCmd(MongoOp op)
		throws MongoSodaException
	{
  	MongoOpInsert ins= (MongoOpInsert)op;
  	this.dbName= ins.getDbName();
  	this.collName= ins.getCollectionName();
  	this.documents= ins.getDocuments();
  	int flags= ins.getFlags();
  	this.continueOnError= ((flags & 1) != 0);
  	// A null body makes write failures propagate to the caller instead of being recorded.
  	this.runInsert(null);
  	this.ctx.clearErrors();
	}

	private void
	runInsert(BsonDocument body)
	  throws MongoSodaException
	{
  	MongoAccessLog.RequestLog writer= this.ctx.getRequestLog();
  	writer.write("db",this.dbName);
  	writer.write("coll",this.collName);
  	try {
       this.sodaHandler= this.mgr.getHandler(this.dbName);
		  } catch(MongoSodaException e){
     	if(!createDatabase(this.dbName)){
        throw e;
      }
     	this.sodaHandler=this.mgr.getHandler(this.dbName);
 }
  	checkPermission(this.collName, 2L);
  	// When setCollection returns false, the insert is refused inside a transaction; otherwise a
  	// second permission check runs before forceCreate.
  	if(!sodaHandler.setCollection(this.collName,this.commandName)){
    	if(ctx.isInTransaction()){
     		throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, 
                          "Create collection not supported in transaction");
      }
    	checkPermission(this.collName, 1024L);
 		}
  	sodaHandler.forceCreate(this.commandName);
    int ndocs= this.documents == null ? 0 : this.documents.size();
    ArrayList<OracleDocument> odocs= new ArrayList<OracleDocument>(ndocs);
    for(int i= 0; i < ndocs; i++){ 
	     BsonDocument doc= this.documents.get(i);
       String soid= BsonJsonUtils.extractKey(doc);
       // A document with no extractable key gets removeOldKey set during conversion.
       boolean removeOldKey= (soid == null);
       OracleDocument odoc=
          sodaHandler.convertBsonToDocument(doc, soid, removeOldKey);
  		 odocs.add(odoc);
      }
  	int count= 0;
		try {
         count= odocs.size();
  			 if(count > 0){
			 		sodaHandler.putDocuments(odocs);
				}
	 		}
		catch(MongoSodaException e){
     	if(body == null){
        throw e;
      }
      if(log.isLoggable(Level.WARNING)){
     		log.warning(e.getMessage());
      }
  		addError(body, 0, e);
    	count= 0;
		}
  	this.ctx.clearErrors();
  	this.ctx.logAttrs().put("n", count);
		returnCount(body, count);
	}
}
