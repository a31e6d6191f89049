/*
 * Runs the "update" command against a collection by turning each update entry into one of three
 * paths: replacing a whole document, applying a merge patch, or applying operators to a copy in
 * memory and writing it back. Both executeCmd methods set up the shared fields, such as the
 * handler, collection, upsert and multi flags, and hint, and then call runUpdate. The helpers
 * doUpdate, doReplace, doInsert and localUpdate add to nTotal and upsertIds as they write. The
 * command form then reads those two fields to build the n, nModified and upserted parts of the
 * response. reset must clear this state between uses, because upsertIds is not cleared anywhere
 * else.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

class MongoCmdUpdate extends MongoCmd {

  /**
   * Database name, used for the handler lookup and for the log written by writeLog.
   */
  String dbName;

  String collName;

  /**
   * Determine whether the operation is update OR upsert
   */
  boolean doUpsert;

  /**
   * Only one document is updated
   */
  boolean updateOne;

  /**
   * Set when setCollection reports that the collection is absent; runUpdate then returns 0 for
   * non-upsert entries, or creates the collection and clears the flag.
   */
  boolean newCollection;

  /**
   * count of total documents matched or inserted
   */
  int nTotal;

  /**
   * Parsed arrayFilters of the entry being run; it is reset to null for each entry, so filters
   * never carry over to the next one.
   */
  Map<String, BsonDocument> arrayFilters;

  /**
   * Update entries, taken from the "updates" field or, if that is absent, from the data list
   * passed to executeCmd.
   */
  List<BsonDocument> documents;

  /**
   * Ids of documents inserted by upserts, in insertion order; executeCmd pairs them by position
   * with the entry indexes it records.
   */
  List<BsonValue> upsertIds = new ArrayList<BsonValue>();

  /**
   * Optional "hint" value of the current entry, passed to the lockDocuments and updateDocuments
   * calls.
   */
  BsonValue hint;

  public MongoCmdUpdate(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdUpdate() {
    super();
  }

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    doUpsert = false;
    // An entry updates a single document unless "multi" is set, so the default is true.
    updateOne = true;
    newCollection = false;
    documents = null;
    upsertIds.clear();
    arrayFilters = null;
    nTotal = 0;
    hint = null;
  }

  @Override
  protected String getCommandName(int subType) {
    return "update";
  }

  @Override
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_UPDATE.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("updates", "[<update>, ...]", false);
    bldr.endExample();
    bldr.addText("\n\nUpdate:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("u", "{update specification}", false);
    bldr.addArgument("arrayFilters", "[filters]", false);
    bldr.addArgument("upsert", "<boolean>", true);
    bldr.addArgument("multi", "<boolean>", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdUpdate copy(MongoContext ctx) {
    // Returns a fresh instance bound to ctx; no per-command state is carried over.
    return new MongoCmdUpdate(ctx);
  }

  /**
   * Execute "update" command. The argument to execute() contains
   * the command document of "update".
   * Some examples of update entries:
   * 1. Simple
   * {@code {"q" : {"name" : "xiao_ming"}, "u" : {"age" : 17}}}
   * 2. With command {@code "$set"}
   * {@code {"q" : {"name" : "xiao_ming"}, "u" :
   *            {"$set" : {"age" : 17, "sex" : "male"}}}}
   * 3. With "upsert" flag
   * {@code {"q" : {"name" : "xiao_ming"},
   *         "u" : {"$set" : {"age" : 17, "sex" : "male"}},
   *         "upsert" : true}}
   */
  @Override
  public void executeCmd(String dbname, BsonDocument cmd,
      List<BsonDocument> data)
      throws MongoSodaException {
    // Counters for the whole command: numUpdated becomes nModified and failures becomes nError;
    // nTotal is reset here because the helpers only add to it.
    boolean ordered = true;
    int numUpdated = 0;
    int failures = 0;
    nTotal = 0;
    List<BsonInt32> upsertIndex = null;
    BsonDocument body = response.initBody();
    dbName = dbname;

    try {
      collName = getStringValue(cmd, commandName, true);
      sodaHandler = mgr.getHandler(dbName);
      // The permission check comes before setCollection, so a denied request fails before the
      // collection is looked up.
      checkPermission(collName, 8L);

      if (!sodaHandler.setCollection(collName, commandName)) {
        newCollection = true;
      }

      // get all the arguments
      ordered = getBooleanDefaulted(cmd, "ordered", true);
      // The third argument makes a present but malformed "updates" field an error; null here means
      // the field is absent.
      documents = getDocuments(cmd, "updates", true);
      if (documents == null) {
        documents = data;
      }
      if (documents == null) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "updates",
          commandName);
      }
      if (documents.size() == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "updates",
          commandName);
      }
      int ndocs = documents.size();

      // Validates every entry before any of them is run, so a bad collation or a missing q or u
      // rejects the whole command without any writes.
      for (BsonDocument doc : documents) {
        BsonDocument collation =
            getDocumentField(doc, "collation", false);
        if (collation != null) {
          if (!checkCollation(collation)) {
            throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName,
                "collation");
          }
        }
        getDocumentField(doc, "q", true, true);
        getDocumentField(doc, "u", true, true);
        getBooleanDefaulted(doc, "upsert", false);
        getBooleanDefaulted(doc, "multi", false);
      }
  
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbName);
      writer.write("coll", collName);
      writer.write("count", ndocs);
      // begin a transaction
      if (!ctx.isInTransaction() && !newCollection) {
        sodaHandler.startTransaction();
      }

      for (int pos = 0; pos < ndocs; pos++) {
        BsonDocument bdoc = documents.get(pos);
        // execute the update
        BsonDocument filter = null;
        BsonDocument update = null;
        int errCode = 0;
        // With ordered true, the first failed entry stops the loop and later entries are skipped;
        // with ordered false, every entry runs and each failure is reported at its position.
        if (ordered == true && failures > 0) {
          // stop at first failure
          break;
        }
        try {
          filter = getDocumentField(bdoc, "q", true, true);
          update = getDocumentField(bdoc, "u", true, true);
          hint = bdoc.get("hint");
          // get arrayFilters
          arrayFilters = null;
          BsonArray afilters =
              getArrayField(bdoc, "arrayFilters", false, true);
          if (afilters != null) {
            arrayFilters = MongoCmdDml.getArrayFilters(afilters);
          }
          doUpsert = getBooleanDefaulted(bdoc, "upsert", false);
          updateOne = !getBooleanDefaulted(bdoc, "multi", false);
          
        } catch (BsonInvalidOperationException e) {
          // A field of the wrong type becomes a per-entry error instead of ending the command, so
          // later entries still run when the command is unordered.
          MongoSodaException me = new MongoSodaException(
                  MongoMessage.RR_BSON_ERROR.get());
          me.initCause(e);
          addError(body, pos, me);

          update = null;
          filter = null;
          failures++;
          ctx.putError(new MongoSodaException(e.getMessage(), errCode));
          continue;
        }

        if (filter != null || update != null) {
          try {
            // The size of upsertIds is noted before the call; if it grows, this entry inserted a
            // document, and its position is recorded as the upsert index.
            int upsertSize = upsertIds.size();
            numUpdated += runUpdate(filter, update, doUpsert, updateOne, hint);
            
            if (upsertSize < upsertIds.size()) {
              //a document was inserted due to upsert:true
              if (upsertIndex == null) {
                upsertIndex = new ArrayList<>();
              }
              upsertIndex.add(new BsonInt32(pos));
            }
          } catch (MongoSodaException e) {
            //add error
            if (log.isLoggable(Level.WARNING)) {
              log.warning(e.getMessage());
            }
            addError(body, pos, e);
            failures++;
            ctx.putError(e);
          }
        }

      } //end for

    } catch (BsonInvalidOperationException e) {
      // Any BSON type error that escapes the per-entry handling rolls back the work of the whole
      // command, unless an outer transaction owns it.
      if (!ctx.isInTransaction()) {
        // roll back the transaction
        sodaHandler.endTransaction(false);
      }
      body.put("nModified", new BsonInt32(numUpdated));
      throw new MongoSodaException(e);
    }

    if (!ctx.isInTransaction()) {
      // commit the transaction
      sodaHandler.endTransaction(true);
    }

    // For example, if entries 0 and 2 each upserted a document, upsertIndex is [0, 2] and
    // upsertIds holds the two new ids, giving upserted [{index:0,_id:...},{index:2,_id:...}].
    int uSize = upsertIds.size();
    body.put("n", new BsonInt32(nTotal));
    body.put("nModified", new BsonInt32(numUpdated));
    ctx.logAttrs().put("nModified", numUpdated);
    BsonArray array = uSize > 0 ? new BsonArray() : null;
    BsonDocument iDoc = null;
    for (int idx = 0; idx < uSize; idx++) {
      iDoc = new BsonDocument();
      iDoc.put("index", upsertIndex.get(idx));
      iDoc.put("_id", upsertIds.get(idx));
      array.add(iDoc);
    }
    if (array != null) {
      body.put("upserted", array);
      ctx.logAttrs().put("nUpsert", array.size());
    }

    ctx.logAttrs().put("nError", failures);

    body.put("ok", MongoContext.BSON_ONE);
  }

  @Override
  public void executeCmd(MongoOp op) throws MongoSodaException {
    MongoOpUpdate upd = (MongoOpUpdate) op;
    dbName = upd.getDbName();
    collName = upd.getCollectionName();
    
    BsonDocument filter = upd.getQuery();
    BsonDocument update = upd.getUpdate();
   
    int flags = upd.getFlags();
    // bit 0: upsert, bit 1: multi update
    doUpsert = (flags & 1) != 0;
    // For example, flags 3 gives an upsert that may update many documents; flags 0 gives an update
    // of a single document with no upsert.
    updateOne = (flags & 2) == 0;
    // Unlike the command form, this form starts no transaction, builds no response body, and
    // passes the hint field as it already stands.
    sodaHandler = mgr.getHandler(dbName);
    checkPermission(collName, 8L);
    if (!sodaHandler.setCollection(collName, commandName)) {
      newCollection = true;
    }
    runUpdate(filter, update, doUpsert, updateOne, hint);
  }

  /**
   * Runs one update entry and returns how many existing documents it modified; inserts from
   * upserts add to nTotal and upsertIds but are not counted in the return value. An update that is
   * empty or whose first key lacks "$", such as {"age":17}, replaces the whole document; one such
   * as {"$set":{"age":17}} is treated as an operator update.
   */
  private int runUpdate(BsonDocument filter, BsonDocument update,
      boolean doUpsert, boolean updateOne, BsonValue hint) throws MongoSodaException {
    // first, determine which type of update
    boolean replace = update.isEmpty() ? true 
    		: ( !update.getFirstKey().startsWith("$") ? true : false);
    OracleDocument ofilter = null;
    BsonDocument newDoc = null;
    BsonDocument mergePatch = null;
    BsonValue oldKey = null;
    String soid = null;
    if (newCollection) {
      if (!doUpsert) {
        return 0;
      }
      checkPermission(collName, 1024L);
    }
    if (replace) {
      // A replacement can only target one document, so combining it with multi is rejected.
      if (updateOne == false) {
        // error
        throw buildException(MongoMessage.RR_ARG_COMBINATION,
          commandName, "multi", "replace");
      }
      MongoCmdDml.checkReplaceUpdate(update);
    } else {
      // first, convert the update to a merge patch,
      // which could throw an exception
      mergePatch = MongoCmdDml.updateToMergePatch(ctx, update);
      // When updateToMergePatch returns null, the operators are applied in memory by localUpdate.
      // newDoc is built from the filter as the starting document for an upsert.
      newDoc = MongoCmdDml.filterToUpsertDoc(filter);
    }
    BsonDocument oldFilter = null;

    // process the filter
    if (filter != null) {
      // oldFilter keeps the decoded filter as it was before the key lookup, and is passed to the
      // operator update and the upsert.
      filter = ctx.decode(filter);
      oldFilter = filter.clone();
      oldKey = BsonJsonUtils.getKeyFromFilter(filter);
      if (oldKey != null) {
        soid = BsonJsonUtils.getKeyAsString(oldKey);
      }

      // Fast path: the filter yielded a key and is empty afterwards, so the target is addressed
      // directly by that key without a query.
      if (oldKey != null && filter.isEmpty() && !newCollection) {
        if (filter.isEmpty() && !newCollection) {
          if (replace) {
            return doReplace(update, doUpsert, oldKey);
          } else {
            if (mergePatch != null) {
              int n = doUpdate(mergePatch, oldKey);
              // The merge patch matched nothing, so the upsert builds its document from the filter
              // and the operators.
              if (n == 0 && doUpsert) {
                return localUpdate(newDoc, update, oldFilter, arrayFilters, true);
              }
              return n;
            } else {
              // update the document locally
              OracleDocument docval = sodaHandler.lockDocument(soid);
              if (docval != null) {
                BsonDocument oldDoc = sodaHandler.convertDocumentToBson(docval, soid, false);
                oldDoc = ctx.decode(oldDoc);
                return localUpdate(oldDoc, update, oldFilter, arrayFilters, false);
              } else if (doUpsert) {
                return localUpdate(newDoc, update, oldFilter, arrayFilters, true);
              }
              return 0;
            }
          }
        }
      }

      // The filter is rewritten and converted once here, and is used by both the single-document
      // and the multi-document queries below.
      ofilter = sodaHandler.bsonToOsonDocument(
          MongoCmdDml.rewriteFilter(this, filter), (String) null, false);
    }
    // Only upserts reach this point for a missing collection, because the early return skipped all
    // other entries. The flag is cleared after creation so that later entries take the normal
    // path.
    if (newCollection) {
      if (ctx.isInTransaction()) {
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
          "Create collection not supported in transaction");
      }
      if (sodaHandler.createCollection(collName) == null) {
        throw buildException(MongoMessage.RR_OPERATION_FAILED, "createCollection");
      }
      newCollection = false;
      if (replace) {
        return doInsert(update, oldKey);
      }
      // create the document, and update it
      localUpdate(newDoc, update, oldFilter, arrayFilters, true);
      return 0;
    }

    // A single-document update locks at most one match; the cursor is closed straight after the
    // first read, because only that document is used.
    if (updateOne) {
      // we are updating only _one_ item
      MongoCursor cursor = mergePatch == null ?
              sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1, 
                      false, hint) :
              sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1,
                      true, hint);
      if (cursor == null) {
        throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
      }

      BsonDocument oldDoc = cursor.next();
      try {
        cursor.close();
      } catch (IOException e) {
        throw new MongoSodaException(e);
      }
      int num = 0;
      oldKey = (oldDoc == null) ? null
            : BsonJsonUtils.getKeyValue(oldDoc);
      // oldKey is null when nothing matched, and that is what sends an upsert to the insert branch
      // below.
      if (oldKey != null) {
        if (replace) {
          // The matched document already has its own key, so a replacement that carries _id is
          // rejected.
          if (update.containsKey("_id")) {
            throw buildException(MongoMessage.RR_MODIFY_ID);
          }
          num += doReplace(update, doUpsert, oldKey);
        } else if (mergePatch != null) {
          num += doUpdate(mergePatch, oldKey);
        } else {
          if (oldDoc != null) {
            oldDoc = ctx.decode(oldDoc);
            num += localUpdate(oldDoc, update, filter, arrayFilters, false);
          }
        }
      }
      if (doUpsert && oldKey == null) {
        if (replace) {
          num += doInsert(update, oldKey);
        } else {
          num +=
                  localUpdate(newDoc, update, filter, arrayFilters, true);
        }
      }
      return num;

    } else {
      //we are updating multiple documents
      long count = 0;
      // nBefore lets the code tell whether this entry matched anything, because nTotal also holds
      // the counts of earlier entries.
      int nBefore = nTotal;
      if (!newCollection) {
        if (mergePatch != null) {
          // update documents in the database
          OracleDocument odoc =
                  sodaHandler.convertBsonToDocument(mergePatch, (String) null, true);
          // Applies the merge patch to all matches in one call; the returned count adds to both
          // nTotal and the modified count.
          count = sodaHandler.updateDocuments(ofilter, odoc, -1, hint);
          nTotal += count;
        } else {
          // get documents and update individually
          MongoCmdDml.OperatorUpdate updateOp =
                  new MongoCmdDml.OperatorUpdate(update, arrayFilters, filter, false,
                          ctx);
          MongoCursor cursor = sodaHandler.lockDocuments(soid, ofilter,
                  null, 0L, -1, false, hint);
          BsonDocument oldDoc = null;
          // Changed documents are written back in batches of the cursor prefetch size while the
          // cursor is still open.
          int batchSize = ctx.getConfiguration().getCursorPrefetch();
          ArrayList<BsonDocument> updatedDocs = new ArrayList<BsonDocument>();
          //iterate through the result set update every document & replace it with
          //the new image.
          boolean updated = false;
          // Every document read counts toward nTotal, even when the operators leave it unchanged
          // or cannot be applied to it.
          while (cursor.hasNext()) {
            nTotal++;
            oldDoc = cursor.next();
            try {
              oldDoc = ctx.decode(oldDoc);
              updated = updateOp.runUpdate(oldDoc);
            } catch (MongoSodaException e) {
              // skip documents the update cannot be applied to
              oldDoc = null;
            }
            if (oldDoc != null && updated) {
              updatedDocs.add(oldDoc);
            }
            // A batch is written only if more rows remain, so the last batch is always written
            // after the cursor has been closed.
            if (updatedDocs.size() == batchSize && cursor.hasNext()) {
              for (BsonDocument udoc : updatedDocs) {
                oldKey = BsonJsonUtils.getKeyValue(udoc);
                OracleDocument doc =
                    sodaHandler.convertBsonToDocument(udoc, oldKey, false);
                soid = (oldKey == null) ? null : BsonJsonUtils.getKeyAsString(oldKey);
                count += sodaHandler.replaceDocument(soid, doc, false);
              }
              updatedDocs.clear();
            }
          }
          try {
            cursor.close();
          } catch (IOException e) {
            throw new MongoSodaException(e);
          }
          if (updatedDocs.size() > 0) {
            for (BsonDocument udoc : updatedDocs) {
              oldKey = BsonJsonUtils.getKeyValue(udoc);
              OracleDocument doc =
                  sodaHandler.convertBsonToDocument(udoc, oldKey, false);
              soid = (oldKey == null) ? null : BsonJsonUtils.getKeyAsString(oldKey);
              count += sodaHandler.replaceDocument(soid, doc, false);
            }
          }
        }
      }

      // next, check if we have to upsert
      if (doUpsert && nTotal == nBefore) {
        // No document matched this entry, so an upsert inserts one document built from the filter
        // and the operators.
        return localUpdate(newDoc, update, filter, arrayFilters, true);
      }
      return (int) count;
    }
  }

  private int doUpdate(BsonDocument update, BsonValue oldKey)
        throws MongoSodaException {
    // update path via a merge patch
    String soid = null;
    // Applies the merge patch to the document with the given key; it returns 1 if the handler
    // reports an update and 0 otherwise, and adds the same amount to nTotal.
    if (oldKey != null) {
      soid = BsonJsonUtils.getKeyAsString(oldKey);
    }
    OracleDocument odoc = 
            sodaHandler.convertBsonToDocument(update, (BsonValue) null, false);
    int n = sodaHandler.updateDocument(soid, odoc)?1:0;
    nTotal += n;
    return n;
  }

  private int doReplace(BsonDocument update, boolean doUpsert,
      BsonValue oldKey) throws MongoSodaException {
    OracleDocument doc =
            sodaHandler.convertBsonToDocument(update, oldKey, false);
    String soid = (oldKey == null) ? null : BsonJsonUtils.getKeyAsString(oldKey);
    int count = sodaHandler.replaceDocument(soid, doc, false);
    // Nothing was replaced and this is an upsert, so the document is written by a second
    // replaceDocument call with its last argument set to true. The key is recorded as an upserted
    // id, and count is set to 0 so that the insert is not counted in nModified.
    if (count == 0 && doUpsert) {
      count = sodaHandler.replaceDocument(soid, doc,  true);
      upsertIds.add(oldKey);
      count = 0;
    }
    // nTotal is incremented on every call, whether or not a document was replaced.
    nTotal++;
    return count;
  }

  private int doInsert(BsonDocument update, BsonValue oldKey)
        throws MongoSodaException {
    // When there is no key, the last argument is true, and the id is taken from the string that
    // putDocument returns.
    OracleDocument doc =
            sodaHandler.convertBsonToDocument(update, oldKey, oldKey == null);
    String soid = sodaHandler.putDocument(doc);
    if (oldKey != null) {
      upsertIds.add(oldKey);
    } else {
      // get the updated value
      addUpsertId(soid);
    }
    nTotal++;
    return 0;
  }

  /**
   * Update the document in local memory. If upsert is true, then
   * put it in the database, otherwise replace the stored document.
   *
   * @return 1 if an existing document was updated, otherwise 0
   */
  private int localUpdate(BsonDocument newDoc,
      BsonDocument update, BsonDocument filter,
      Map<String, BsonDocument> arrFilter, boolean upsert)
      throws MongoSodaException {
    // The key is read before the operators run; for an existing document it selects the stored
    // document that is replaced.
    BsonValue oldKey = BsonJsonUtils.getKeyValue(newDoc);
    // The document counts toward nTotal even when the operators change nothing.
    nTotal++;
    boolean updated = false;
    MongoCmdDml.OperatorUpdate updateOp =
            new MongoCmdDml.OperatorUpdate(update, arrFilter, filter, upsert, ctx);
    updated = updateOp.runUpdate(newDoc);
    // An existing document that the operators leave unchanged is not written back.
    if (!updated && !upsert) {
      return 0;
    }
    //insert oracle document into database
    OracleDocument insDoc = sodaHandler.convertBsonToDocument(newDoc, oldKey, oldKey == null);
    // An upsert is always inserted, even when no operator changed the seed document, and its new
    // id is recorded.
    if (upsert) {
      String soid = sodaHandler.putDocument(insDoc);
      addUpsertId(soid);
    } else {
      sodaHandler.replaceDocument(BsonJsonUtils.getKeyAsString(oldKey), insDoc, false);
    }
    return upsert ? 0 : 1;
  }

  /**
   * Records the id that the store returned for an inserted document and ignores null. A string of
   * 24 hex digits becomes an ObjectId, for example, while "abc" is kept as a BsonString.
   */
  private void addUpsertId(String soid) {
    if (soid == null) {
      return;
    }
    BsonValue newId;
    if (ObjectId.isValid(soid)) {
      newId = new BsonObjectId(new ObjectId(soid));
    } else {
      newId = new BsonString(soid);
    }
    upsertIds.add(newId);
  }
}
