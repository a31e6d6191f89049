/*
 * Runs the findAndModify command against a SODA collection and holds the helpers that translate
 * MongoDB queries into SODA's query form. executeCmd reads and validates the command document into
 * per-request fields, checks permissions, and then calls runFindAndModify. That method finds one
 * document, either by locking it directly by key or through a locking cursor over a rewritten and
 * sorted filter. It then deletes it, replaces it, updates it with operators or upserts a new one,
 * and fills the reply's lastErrorObject and value. Static helpers rewrite filters, paths,
 * projections and sorts into QBE form, derive insert documents from filters, and the nested
 * OperatorUpdate applies $-operators in place.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

/**
 * Implements the findAndModify command of the mongo shell, together with
 * helpers for translating MongoDB filters, paths and update documents into
 * the form expected by Oracle SODA.
 */
class MongoCmdDml extends MongoCmd {

  /**
   * Sub-type code for this command; getCommandName returns "findAndModify" whatever subType is
   * passed.
   */
  static final int FINDANDMODIFY = 1;

  /**
   * Per-request state: executeCmd fills these fields and runFindAndModify reads them, and reset
   * clears them so no value carries over to the next command.
   */
  String dbName;
  String collName;
  BsonDocument sort;
  BsonDocument filter;
  /**
   * Projection taken from the "fields" argument; selectFields applies it only to the document
   * returned in the reply, never to what is stored.
   */
  BsonDocument selector;
  BsonDocument update;
  /**
   * Maps each array-filter reference name (the first path step of the filter, as found by
   * extractRefKey) to its filter document; null when the command has no arrayFilters.
   */
  HashMap<String, BsonDocument> arrayFilters;
  boolean removeFlag;
  boolean upsertFlag;
  boolean newFlag;
  /**
   * Raw "hint" value, which may be null; it is passed to lockDocuments, and combineFilterSort
   * reads its $type sub-document for sort data types.
   */
  BsonValue hint;

  /**
   * The base state is reset first, then every field is returned to null or false so a reused
   * instance starts clean.
   */
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    filter = null;
    sort = null;
    selector = null;
    update = null;
    arrayFilters = null;
    removeFlag = false;
    upsertFlag = false;
    newFlag = false;
    hint = null;
  }

  protected String getCommandName(int subType) {
    return "findAndModify";
  }

  /**
   * Builds the help entry: a description and one example listing the command name with its query,
   * sort, fields, update and flag arguments.
   */
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_FINDANDMODIFY.get());
    bldr.startExample();

    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("query", "{filter condition}", true);
    bldr.addArgument("sort", "{order by condition}", true);
    bldr.addArgument("fields", "{projection condition}", true);
    bldr.addArgument("update", "{update specification}", true);
    bldr.addArgument("remove", "<boolean>", true);
    bldr.addArgument("upsert", "<boolean>", true);
    bldr.addArgument("new", "<boolean>", true);

    bldr.endExample();
  }

  private MongoCmdDml(MongoContext ctx, int subType) {
    super(ctx, subType);
  }

  public MongoCmdDml(int subType) {
    super(subType);
  }

  /**
   * Creates a fresh instance bound to the given context with the same subType, so its per-request
   * fields start out empty.
   */
  public MongoCmdDml copy(MongoContext ctx) {
    return new MongoCmdDml(ctx, subType);
  }

  /**
   * Only the database, collection and the three boolean flags are logged; the filter and update
   * contents are not written.
   */
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
    gen.writeKey("remove");
    gen.write(removeFlag);
    gen.writeKey("upsert");
    gen.write(upsertFlag);
    gen.writeKey("new");
    gen.write(newFlag);
  }

  /**
   * Implements execution of findAndModify commands
   *
   * @param dbname : name of database
   * @param cmd - BsonDocument containing the command document
   * @param data - additional documents sent with the command
   *
   * @throws MongoSodaException
   */
  @Override
  public void executeCmd(String dbname, BsonDocument cmd,
                         List<BsonDocument> data)
      throws MongoSodaException {

    // The database name is stored first so that it is available to the later handler lookup and to
    // writeLog.
    dbName = dbname;

    try {
      // The collection name is the value stored under the command's own name, matched without
      // regard to case, e.g. {findAndModify: "orders", ...} gives "orders".
      collName = getStringIgnoreCase(cmd, commandName);

      // An absent sub-document comes back as null, and those nulls steer runFindAndModify: with no
      // query the cursor runs unfiltered, and with no update only remove is valid.
      filter = getDocumentField(cmd, "query", false, true);

      sort = getDocumentField(cmd, "sort", false, true);

      selector = getDocumentField(cmd, "fields", false, false);

      update = getDocumentField(cmd, "update", false, true);

      // A collation is accepted only when checkCollation approves it; any other collation is
      // rejected as an unsupported option.
      BsonDocument collation = getDocumentField(cmd, "collation", false);

      if (collation != null && !checkCollation(collation)) {
        throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName,
                             "collation");
      }

      // Each flag defaults to false when its key is absent.
      removeFlag = BsonJsonUtils.getAsBoolean(cmd, "remove", false);

      upsertFlag = BsonJsonUtils.getAsBoolean(cmd, "upsert", false);

      newFlag = BsonJsonUtils.getAsBoolean(cmd, "new", false);

      // arrayFilters is parsed here, so a malformed entry throws before the flag checks below run.
      BsonArray afilters = getArrayField(cmd, "arrayFilters", false, true);

      arrayFilters = getArrayFilters(afilters);

      // The hint is kept exactly as sent, with no type check, and is null when absent.
      hint = cmd.get("hint");

      // remove cannot be combined with new, upsert or update, and a non-remove call must carry
      // update; e.g. {remove: true, new: true} fails with a combination error naming remove and
      // new.
      if (removeFlag) {
        if (newFlag) {
          throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName,
                               "remove", "new");
        }
        if (upsertFlag) {
          throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName,
                               "remove", "upsert");
        }
        if (update != null) {
          throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName,
                               "remove", "update");
        }
      } else {
        if (update == null) {
          throw buildException(MongoMessage.RR_MISSING_ARGUMENT,
                               "update", commandName);
        }
      }
      // The handler is fetched only after all argument checks pass, so invalid arguments fail
      // before any database handler is obtained.
      sodaHandler = mgr.getHandler(dbName);

      // READ is always required; the further numeric privileges are checked unconditionally, for
      // upsert and for remove respectively, all before any data access.
      checkPermission(MongoPrivilege.READ);
      checkPermission(8L);
      if (upsertFlag) {
        checkPermission(2L);
      }
      if (removeFlag) {
        checkPermission(4L);
      }
    } catch (BsonInvalidOperationException e) {
      // Type errors raised by BSON accessors (for example a string where a document is expected)
      // are wrapped so that callers see a single exception type.
      throw new MongoSodaException(e);
    }

    // Errors in the context are cleared only after runFindAndModify returns normally; an exception
    // skips this step.
    runFindAndModify();
    ctx.clearErrors();
  }

  /**
   * Not supported for this command; always throws an internal error.
   *
   * @param op - The op object used for the original execution call.
   * @throws MongoSodaException
   */
  @Override
  public void executeCmd(MongoOp op) throws MongoSodaException {
    // This command runs only through the document-based executeCmd; this overload throws
    // EX_INTERNAL on every call.
    throw buildException(MongoMessage.EX_INTERNAL);
  }

  /**
   * The core method doing the actual work. Queries the collection using the
   * provided query argument, sorts the results as per the sort argument, and
   * modifies it as per the update argument. The result is the first document
   * (mod-ed or otherwise depending on context) - possibly reduced to just
   * return certain fields if so requested.
   *
   * @throws MongoSodaException
   */
  private void runFindAndModify() throws MongoSodaException {

    // Record the request in the access log
    MongoAccessLog.RequestLog writer = ctx.getRequestLog();

    // The log "type" is derived the same way replace is derived below: an empty update or one
    // whose first key lacks "$" is "replace", e.g. {a: 1} is replace and {$set: {a: 1}} is "op";
    // update is non-null here because executeCmd demands it when remove is false.
    writer.write("db", dbName);
    writer.write("coll", collName);
    if (removeFlag) {
      writer.write("type", "remove");
    } else {
      boolean replace = update.isEmpty() ? true : !update.getFirstKey().startsWith("$");
      if (replace) {
        writer.write("type", "replace");
      } else {
        writer.write("type", "op");
      }
    }
    writer.write("upsert", upsertFlag);

    // The count n starts at 1 and is lowered to 0 on each path that neither finds nor inserts a
    // document.
    BsonDocument body = response.initBody();
    BsonDocument lastErrorObject = new BsonDocument();
    lastErrorObject.put("n", MongoContext.BSON_ONE);
    body.put("lastErrorObject", lastErrorObject);

    // A false result from setCollection marks the collection as missing, which decides between an
    // early empty reply and creating it for an upsert.
    boolean newCollection = !sodaHandler.setCollection(collName, commandName);

    boolean runCursor = true;

    // Without upsert, a missing collection gives a successful reply with value null, n 0 and
    // updatedExisting false. With upsert, the collection is created first, which needs an extra
    // privilege and is refused inside a transaction.
    if (newCollection) {
      if (!upsertFlag) {
        body.put("value", new BsonNull());
        lastErrorObject.put("n", MongoContext.BSON_ZERO);
        lastErrorObject.put("updatedExisting", new BsonBoolean(false));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        return;
      }
      checkPermission(collName, 1024L);
      if (ctx.isInTransaction()) {
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
               "Create collection not supported in transaction");
      }
      // create new collection and proceed.
      if (sodaHandler.createCollection(collName) == null) {
        throw buildException(MongoMessage.RR_OPERATION_FAILED,
                             "createCollection");
      }
    }
    // oldDoc first holds the matched document and finally whatever is reported as value; newDoc
    // holds the upsert or update target.
    BsonDocument oldDoc = null;
    BsonDocument newDoc = null;

    boolean replace = false;
    // replace stays false for remove, since update is null then. For operator updates, newDoc is
    // seeded from the filter's equality terms for a possible upsert; when a document is found, it
    // is overwritten by that document's decoded form.
    if (update != null) {
      replace = update.isEmpty() ? true : !update.getFirstKey().startsWith("$");
      if (!replace) {
        newDoc = filterToUpsertDoc(filter);
      }    
    }

    BsonValue oldKey = null;
    String soid = null;

    // A local transaction is opened only when no outer one is active, and is committed by the
    // matching endTransaction(true) near the end.
    if (!ctx.isInTransaction()) {
      sodaHandler.startTransaction();
    }

    // getKeyFromFilter pulls a key value out of the filter when it names one; a null result means
    // the cursor search has to be used.
    if (filter != null) {
      oldKey = BsonJsonUtils.getKeyFromFilter(filter);
    }

    // Key fast path: the document is locked directly by its string key. If it is absent, or exists
    // but fails the rest of the filter, runCursor is cleared so no cursor scan runs and control
    // passes to the upsert or no-match branch.
    if (oldKey != null) {
      // convert to oson String
      soid = BsonJsonUtils.getKeyAsString(oldKey);
      OracleDocument docval = sodaHandler.lockDocument(soid);
      if (docval == null) {
        runCursor = false;
      } else {
        oldDoc = sodaHandler.convertDocumentToBson(docval, soid, false);
        // An empty filter skips the match test; any other filter must match the whole locked
        // document, e.g. {_id: 5, a: 1} against a stored {_id: 5, a: 2} counts as no match.
        if (filter.size() > 0 &&
            !(BsonJsonUtils.match(oldDoc, filter, null))) {
          oldDoc = null;
          runCursor = false;
        }
      }
    } 
    // Cursor path, taken when no key was usable: the filter is rewritten, the sort is merged in,
    // and the first locked document is taken.
    if (oldDoc == null && runCursor) {
      OracleDocument ofilter = null;
      OracleDocument oselector = null;
      // rewriteFilter changes nested values in place (for example $and arrays and the $text
      // document), so it works on a clone, leaving the original filter intact for OperatorUpdate's
      // positional $ lookup.
      BsonDocument newFilter = (filter == null) ? null : filter.clone();

      if (newFilter != null) {
        newFilter = rewriteFilter(this, newFilter);
      }

      // The sort is folded into the filter as a $query/$orderby wrapper so that the first document
      // the cursor returns is the first in sort order.
      if (sort != null) {
        newFilter = combineFilterSort(newFilter, sort, hint);
      }

      if (newFilter != null) {
        String jsonText = ctx.printBsonToJson(newFilter);
        ofilter = sodaHandler.createDocument(jsonText);
      }
      // The cursor starts at offset 0 with a limit of -1 and no projection; only its first
      // document is used, and the cursor is closed right after.
      int limit = -1;
      MongoCursor cursor = sodaHandler.lockDocuments(null, ofilter, 
                                                     oselector, 0L, limit, 
                                                     false, hint);

      if (cursor == null) {
        throw buildException(MongoMessage.RR_OPERATION_FAILED,
                             "lockDocuments");
      }
      // fetch the first document only
      oldDoc = cursor.next();
      try {
        cursor.close();
      } catch (IOException e) {
        throw new MongoSodaException(e);
      }
    }

    // Now we have an existing document or need to do an upsert
    int num = 0;
    if (oldDoc != null) {
      // The key is re-read from the matched document because the cursor path found it without
      // knowing its key.
      oldKey = BsonJsonUtils.getKeyValue(oldDoc);
 
      if (oldDoc != null) {
        soid = BsonJsonUtils.getKeyAsString(oldKey);
      }

      // Remove deletes by key; the reported value stays the pre-image, since newFlag is rejected
      // together with remove.
      if (removeFlag) {
        num = sodaHandler.deleteDocument(soid);
      } else {
        OracleDocument odoc = null;
        // A replacement becomes the whole new document, written under the old key. An operator
        // update decodes the old document, applies the operators to it in place and converts the
        // result.
        if (replace) {
          // a replacement document must not contain $ operators
          checkReplaceUpdate(update);
          odoc = sodaHandler.convertBsonToDocument(update, oldKey, true);
        } else {
          // The decoded form of the matched document becomes the update target, replacing the
          // filter-derived newDoc computed earlier.
          newDoc = ctx.decode(oldDoc);
          OperatorUpdate updateOp =
            new OperatorUpdate(update, arrayFilters, filter, upsertFlag, ctx);
          updateOp.runUpdate(newDoc);
          odoc = sodaHandler.convertBsonToDocument(newDoc,
                   (String) null, false);
        }
        // When new is requested and the replace reports a count above zero, the reply carries the
        // post-image converted back from odoc; otherwise it carries the matched pre-image.
        num = sodaHandler.replaceDocument(soid, odoc, false);
        if (newFlag && num > 0) {
          oldDoc = sodaHandler.convertDocumentToBson(odoc, soid, (soid != null));
        }
        // updatedExisting is true whenever a document was found and not removed, even if the
        // operators changed nothing.
        lastErrorObject.put("updatedExisting", new BsonBoolean(true));
      }
    } else if (upsertFlag) {    
      // Operator upsert: the update runs against the document built from the filter's equality
      // terms. E.g. filter {a: 1, b: {$gt: 2}} with {$set: {c: 3}} inserts {a: 1, c: 3}.
      if (!replace) {
        OperatorUpdate updateOp =
          new OperatorUpdate(update, arrayFilters, filter, upsertFlag, ctx);
        updateOp.runUpdate(newDoc);
        OracleDocument insDoc = 
          sodaHandler.convertBsonToDocument(newDoc, (String)null, false);  
        soid = sodaHandler.putDocument(insDoc);
        if (soid != null) {
          oldDoc = sodaHandler.convertDocumentToBson(insDoc, soid, true);
        }
      } else {
        // Replacement upsert: the key taken from the filter is handed to the conversion, and
        // removeOldKey tells it whether the replacement document carries its own _id.
        checkReplaceUpdate(update);
        boolean removeOldKey = update.containsKey("_id");
        OracleDocument doc =
          sodaHandler.convertBsonToDocument(update, oldKey, removeOldKey);
        soid = sodaHandler.putDocument(doc);
        // no need to convert bson back
        oldDoc = update;
      }
      // Without new, an upsert reports value null because no document existed before it.
      if (!newFlag) {
        oldDoc = null;
      }
      lastErrorObject.put("updatedExisting", new BsonBoolean(false));
      // upserted reports the filter's key or, when the filter gave none, the generated key string
      // parsed as an ObjectId; a null key string means nothing was inserted, so n drops to 0.
      if (soid != null) {
        if (oldKey == null) {
          oldKey = new BsonObjectId(new ObjectId(soid));
        }
        lastErrorObject.put("upserted", oldKey);
      } else {
          lastErrorObject.put("n", MongoContext.BSON_ZERO);
      }
    } else {
      // No match and no upsert: the reply has n 0, updatedExisting false and value null.
      lastErrorObject.put("n", MongoContext.BSON_ZERO);
      lastErrorObject.put("updatedExisting", new BsonBoolean(false));
    }

    // Commits only the transaction opened above; an outer transaction is left to its owner.
    if (!ctx.isInTransaction()) {
      sodaHandler.endTransaction(true);
    }

    // The projection touches only the reported copy; a null oldDoc is sent as BSON null.
    if (oldDoc != null) {
      if (selector != null) {
        oldDoc = selectFields(selector, oldDoc);
      }
      body.put("value", oldDoc);
    } else {
      body.put("value", new BsonNull());
    }

    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /**
   * Fixed values used in the $orderby field specs built by combineFilterSort.
   */
  private static final BsonString ASC_STRING = new BsonString("asc");
  private static final BsonString DESC_STRING = new BsonString("desc");
  private static final BsonString NUM_TYPE = new BsonString("NUMBER");
  private static final BsonString DATE_TYPE = new BsonString("DATE");
  private static final BsonString TS_TYPE = new BsonString("TIMESTAMP");

  /**
   * Operator names of the QBE form that rewriteFilter and rewriteLeafValue emit in place of
   * MongoDB's _id and geo operators.
   */
  private static final String ORACLE_ID_FIELD = "$id";
  private static final String ORACLE_NEAR = "$near";
  private static final String ORACLE_INTERSECTS = "$intersects";
  private static final String ORACLE_WITHIN = "$within";

  /**
   * combine filter and sort to create a single Document as expected by
   * executeQuery.
   *
   */
  static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort,
                                        BsonValue hint)
    throws MongoSodaException, BsonInvalidOperationException {

    // A null or empty sort returns the filter unchanged, with no $query wrapper.
    if (sort == null) {
      return filter;
    }

    if (sort.size() == 0) {
      return filter;
    }

    // Type hints come only from a hint shaped {$type: {path: "number"|"date"|"dateTime"}}; any
    // other hint shape is ignored here.
    BsonDocument typeHints = null;
    if (hint != null && hint.isDocument()) {
      BsonValue typeVal = hint.asDocument().get("$type");
      if (typeVal != null && typeVal.isDocument()) {
        typeHints = typeVal.asDocument();
      }
    }

    // A null filter becomes an empty document so that $query is always present in the wrapper.
    if (filter == null) {
      filter = MongoContext.EMPTY_DOCUMENT;
    }
    BsonDocument wrappedFilter = new BsonDocument();

    wrappedFilter.put("$query", filter);

    BsonArray fieldsArray = new BsonArray();

    Set<Map.Entry<String, BsonValue>> entries = sort.entrySet();

    // One field spec per sort key, in key order. E.g. sort {a: 1, b: -1} with filter {a: {$gt: 5}}
    // gives $fields [{path: "a", order: "asc", datatype: "NUMBER"}, {path: "b", order: "desc"}]
    // and $lax true.
    for (Map.Entry<String, BsonValue> nvpair : entries) {
      BsonDocument doc = new BsonDocument();
      BsonValue bval = nvpair.getValue();

      if (!bval.isNumber()) {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE,
                            "sort",
                            bval.getBsonType().toString());
      }
      String spath = nvpair.getKey();
      doc.put("path", new BsonString(spath));

      // Sort values must be numbers; any value of 0 or more counts as ascending, and only negative
      // values give "desc".
      int order = bval.asNumber().intValue();

      if (order >= 0) {
        doc.put("order", ASC_STRING);
      } else {
        doc.put("order", DESC_STRING);
        order = -order;
      }

      // A hinted type string that is not number, date or dateTime adds no datatype, yet it still
      // blocks the filter-based inference below because type is non-null.
      String type = null;
      if (typeHints != null) {
        BsonValue val = typeHints.get(spath);
        if (val != null && val.isString()) {
          type = val.asString().getValue();
        }

        if (type != null) {
          if (type.equals("number")) {
            doc.put("datatype", NUM_TYPE);
          } else if (type.equals("date")) {
            doc.put("datatype", DATE_TYPE);
          } else if (type.equals("dateTime")) {
            doc.put("datatype", TS_TYPE);
          }
        }
      }
      // check filter to find out if sort field is numeric
      if (type == null) {
        // NUMBER is inferred only when the filter's value at the sort path is a document whose
        // entries are all $gt, $gte, $lt or $lte with numeric operands; {a: {$gt: 1, $lt: 9}}
        // qualifies, {a: {$gt: 1, $ne: 3}} and {a: 5} do not.
        boolean isNumeric = false;
        BsonValue tgt = filter.get(spath);
        if (tgt != null && tgt.isDocument()) {
          BsonDocument filterTarget = tgt.asDocument();
          for (Map.Entry<String, BsonValue> entry: filterTarget.entrySet()) {
            String key = entry.getKey();
            if (!entry.getValue().isNumber()) {
              isNumeric = false;
              break;
            } else if (key.equals("$gt") || key.equals("$gte") ||
                       key.equals("$lt") || key.equals("$lte")) {
              isNumeric = true;
            } else {
              isNumeric = false;
              break;
            }
          }
        }
        if (isNumeric) {
          doc.put("datatype", NUM_TYPE);
        }
      }
      fieldsArray.add(doc);
    }

    // $lax is always set true on the order-by specification.
    BsonDocument orderBy = new BsonDocument();

    orderBy.put("$fields", fieldsArray);
    orderBy.put("$lax", BsonBoolean.TRUE);

    wrappedFilter.put("$orderby", orderBy);


    return wrappedFilter;
  }

  /**
   * Given startPos at a '[', checks for a step of the form [digits] or [*] that is followed by the
   * end of the path or a '.', and returns the index just past ']', or -1. E.g. in "a[12].b" with
   * startPos 1 it returns 5; "[]", "[1*]" and "[3]x" all give -1.
   */
  private static int checkArrayStep(char[] path, int startPos) {
    int endPos = startPos + 1;
    while (endPos < path.length) {
      if (path[endPos] == '*') {
        if ((endPos - startPos) > 1) return -1;
        endPos++;
        if (endPos >= path.length || path[endPos] != ']') {
          return -1;
        }
      }
      // The endPos - startPos > 2 test requires at least one character between the brackets.
      if (path[endPos] == ']') {
        endPos++;
        if ((endPos - startPos) > 2 &&
            (endPos >= path.length || path[endPos] == '.')) {
          return endPos;
        } else {
          return -1;
        }
      } else if (path[endPos] < '0' ||
                 path[endPos] > '9') {
        return -1;
      }
      endPos++;
    }
    return -1;
  }

    /**
     * Examines each char in the specified range and appends to StringBuilder.
     * If the range is a non-negative integer "{stepStart,stepEnd)" then "[int]".
     * Otherwise, extra quotes are added as necessary.
     *
     * @param sb
     * @param path The full array of path characters
     * @param stepStart The index in path to begin
     * @param stepEnd Index in path to end or '.'
     * @return true iff the step was written as an array index.
     */
  private static boolean appendPathStep(StringBuilder sb, char[] path,
                                     int stepStart, int stepEnd) {
    // The result goes into sb: index steps are written as [n] with no dot, and all other steps get
    // a leading dot unless the step starts the path.
    int len = stepEnd - stepStart;
    boolean needQuotes = false;
    int digits = 0;
    int backquotes = 0;
    char ch = 0;

    // An empty step is written as an empty quoted name "``", so the empty segment stays visible in
    // the translated path.
    if (len == 0) {
      // Empty element - two consecutive dots occurred, or an initial dot,
      // or a trailing dot. This is invalid in MongoDB, and we are making
      // this error explicit.
      if (stepStart > 0) {
        sb.append('.');
      }
      sb.append("``");
      return false;
    }

    // examine all chars, check for need to quote backquote or digits
    for (int i = stepStart; i < stepEnd; i++) {
      // Control characters, DEL, backquotes and the characters @ [ ] . * force quoting; digits are
      // counted so the index test can tell whether the step is all digits.
      ch = path[i];
      if (ch <= ' ' || ch == 0x7F) {
        needQuotes = true;
      } else if (ch == '`') {
        needQuotes = true;
        backquotes++;
      } else if (ch == '@' || ch == '[' || ch == ']' || ch == '.' || ch == '*') {
        needQuotes = true;
      } else if (ch >= '0' && ch <= '9') {
        digits++;
      }
    }

    // If range is already backquoted, we are done.
    if (len >= 2 && (backquotes & 1) == 0 &&
        path[stepStart] == '`' && path[stepEnd-1] == '`') {
      if (stepStart > 0) {
        sb.append('.');
      }
      sb.append(path, stepStart, len);
      return false;
    }

    // See if it is an integer value
    if (digits == len) {
      String s = new String(path, stepStart, len);
      try {
        long l = Long.parseLong(s);
        sb.append('[');
        sb.append(Long.toString(l));
        sb.append(']');
        return true;
      } catch (NumberFormatException e) {
        // wasn't a valid number, do normal processing.
      }
    }

    if (stepStart > 0) {
      sb.append('.');
    }

    // After the loop, ch holds the step's only character, so this matches exactly the step "*".
    if (len == 1 && ch == '*') {
      // a lone wildcard step is written unquoted
      sb.append(ch);
      return false;
    }

    // Issue any quotes needed
    if (needQuotes) {
      sb.append('`');
    }

    // Issue the content
    for (int i = stepStart; i < stepEnd; i++) {
      ch = path[i];
      sb.append(ch);
      // Backquotes inside the content are doubled, e.g. the step a`b is written as `a``b`.
      if (ch == '`') {
        sb.append(ch);
      }
    }

    if (needQuotes) {
      sb.append('`');
    }
    return false;
  }
  /**
   * Translate a MongoDB path into the SQL/JSON equivalent.
   * <p>In Oracle SQL/JSON paths, each path component is optionally preceeded
   * by a '.' (dot) if it is a text string, or must be enclosed in [brackets]
   * if it is a number, or the special character '*', (asterisk).
   * <p>In MongoDB, each step is separated by a "field-delimiter" character (dot by default),
   * and certain characters have special meaning unless they are quoted. In particular,
   * a fieldname that consists of a string of zero or more digits is meaningful only inside
   * an array and represents a positional index.
   * <p>This function converts a MongoDB path into a syntactically correct equivalent
   * Oracle formatted path.
   *
   * @param path The path string to translate
   * @return The translated path string
   */
  static String translatePathString(String path) {
    // Converts a dotted MongoDB path one step at a time. E.g. "a.b.0.c" gives "a.b[0].c", "a[2].b"
    // gives "a[2].b", and "x y.z" gives "`x y`.z".
    StringBuilder sb = new StringBuilder();
    char chars[] = path.toCharArray();
    int steplen = 0;
    boolean afterArray = false;
    boolean inQuotes = false;
    int pos = 0;
    int backtrack = -1;

    while (pos < chars.length) {
      // A backquote opens quoting only when it does not directly follow a bracketed array step,
      // and any backquote closes an open quote.
      if (chars[pos] == '`') {
        // Flip in/out of quotes
        if (inQuotes) {
          inQuotes = false;
        } else if (!afterArray) {
          inQuotes = true;
        }
      }
      // Inside quotes, '.' and '[' do not split the path, but the first one is recorded in
      // backtrack in case the quote is never closed.
      if (inQuotes) {
        if (backtrack < 0 && (chars[pos] == '.' || chars[pos] == '[') ) {
           backtrack = pos;
        }
      } else if (chars[pos] == '.') {
        if (!afterArray) {
          appendPathStep(sb, chars, pos-steplen, pos);
        }
        steplen = 0;
        afterArray = false;
        pos++;
        backtrack = -1;
        continue;
      } else if (chars[pos] == '[') {
        // A valid bracket step is copied verbatim after the pending name step is flushed; an
        // invalid bracket is kept as an ordinary character of the current step.
        int endpos = checkArrayStep(chars, pos);
        if (endpos > 0) {
          appendPathStep(sb, chars, pos - steplen, pos);
          sb.append(chars, pos, endpos - pos);

          pos = endpos - 1;
          steplen = 0;
          afterArray = true;
          pos++;
          backtrack = -1;
          continue;
        }
      }
      steplen++;
      afterArray = false;
      pos++;
      // An unclosed quote at the end of the path rewinds to the first recorded '.' or '[' and
      // rescans from there unquoted, so those characters split the path as usual.
      if (inQuotes && pos == chars.length && backtrack >= 0) {
        // backtrack to last dot or array-start
        steplen -= pos - backtrack;
        pos = backtrack;
        backtrack = -1;
        inQuotes = false;
      }
    }
    // The final step is flushed unless the path ended right after a bracket step, which was
    // already copied in full.
    if (!afterArray) {
      appendPathStep(sb, chars, pos - steplen, pos);
    }
    return sb.toString();
  }

  /**
   * Translate the keys for a query projection.
   * <p>
   * Creates a new projection document with the keys translated. All values
   * (either numeric 0/1 or fixup projections like $elemMatch) remain the same.
   * The _id key is not translated.
   *
   * @param doc The original projection document
   * @return the projection document with translated keys
   */

  static BsonDocument translateProjection(BsonDocument doc) {

    // Values are copied unchanged; only keys other than _id are translated, e.g. {"a.0": 1}
    // becomes {"a[0]": 1}.
    BsonDocument selector = new BsonDocument();

    for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
      String path = entry.getKey();
      if (!path.equals("_id")) {
        path = translatePathString( path );
      }
      selector.put(path, entry.getValue());
    }

    return selector;
  }

  /**
   * Rewrite a MongoDB filter to the form expected by Oracle.
   * <p>
   * The input object contains key-value pairs containing filter criteria where
   * the key is actually a relative path (that may contain special characters
   * such as dot or dollar that are not allowed in the Oracle format). The path
   * also may encode MongoDB array selector (zero-based integer) value. The
   * format differs from the Oracle's SQL/JSON format, which may contain
   * wildcard characters.
   * <p>
   * This method rewrites the path keys (and correspondingly the values) to
   * conform to the Oracle format. Additionally, we need to ensure that certain
   * values that are useful in Mongo code, but not understood by the Oracle
   * driver, are rewritten to forms that the driver can consume.
   *
   * @param cmd The containing command object
   * @param filter The original BsonDocument containing key-value pairs
   * specifying the filter to be applied but possibly with values not
   * understood by the Oracle driver.
   * @returns a BsonDocument with the filter rewritten
   * @throws MongoSodaException
   * @throws BsonInvalidOperationException
   */
  static BsonDocument rewriteFilter(MongoCmd cmd, BsonDocument filter)
      throws MongoSodaException, BsonInvalidOperationException {

    // A null or empty filter is returned as it is, so the caller receives no new document in that
    // case.
    if (filter == null || filter.size() == 0) {
      return filter;
    }

    BsonDocument newFilter = new BsonDocument();
    // Collects the keys whose values are regular expressions; when there is more than one, they
    // are moved into a $and after the loop.
    ArrayList<String> regexKeys = null;

    for (Map.Entry<String, BsonValue> entry : filter.entrySet()) {

      String key = entry.getKey();
      BsonValue value = entry.getValue();

      switch (key) {
      // $text becomes {"*": {$contains: expr}}. Quoted phrases and -negated words are joined with
      // '&', and plain words are joined with '|' in a trailing group. E.g. coffee -tea "green
      // leaf" gives "!tea&green leaf&(coffee)".
      case "$text": {
        //translate $text search : $search to $contains
        BsonDocument doc = cmd.getDocumentField(filter, "$text", true);
        // The language and sensitivity options are removed from the $text document in place; only
        // $search feeds the translation.
        String search = doc.getString("$search").getValue();

        doc.remove("$language");
        doc.remove("$caseSensitive");
        doc.remove("$diacriticSensitive");

        // OK, now we need to convert search_string to the
        // BsonString allowed by $contain

        String[] phases = search.split("\"");
        
        // Splitting on '"' alternates outside and inside segments, and isPhase flips after every
        // segment, empty ones included. So "\"a b\"" splits into "" and "a b", and "a b" is
        // treated as a phrase.
        boolean isPhase = false;
        StringBuilder builder = null;
        StringBuilder content = new StringBuilder();
        String val = null;

        // Segments inside quotes go straight into builder as phrases; segments outside are split
        // into words on whitespace and punctuation other than '-' and '"'.
        for (String term : phases) {
          if (term.length() > 0) {
            if (isPhase) {
              if (builder == null) {
                builder = new StringBuilder();
              } else {
                builder.append('&');
              }
              builder.append(term);
            } else {
              // split on any characters except '-' or '"'
              String[] words = term.split("[\\p{Space}\\p{Punct}&&[^-\"]]");

              // Reserved words are escaped by an exact, case-sensitive lookup, e.g. NEAR becomes
              // {NEAR} but near is left as it is.
              for (String word : words) {
                if (word.length() == 0) {
                  continue;
                }
                if (word.startsWith("-")) {
                  if (builder == null) {
                    builder = new StringBuilder();
                  } else {
                    builder.append("&");
                  }
                  builder.append('!');
                  word = word.substring(1);
                  // A negated word loses its '-' and is added to builder as !word; e.g. -tea
                  // becomes !tea.
                  if (reserved.containsKey(word)) {
                    word = reserved.get(word);
                  }
                  builder.append(word);
                } else {
                  // escape all {..} keyword
                  if (reserved.containsKey(word)) {
                    word = reserved.get(word);
                  }
                  if (content.length() > 0) {
                    content.append('|');
                  }
                  content.append(word);
                }
              }
            }
          }
          isPhase = !isPhase;
        }
        // With no phrases or negations, the plain words alone form the expression, e.g. coffee tea
        // gives "coffee|tea".
        if (builder != null) {
          if (content.length() > 0) {
            builder.append("&(");
            builder.append(content);
            builder.append(")");
          }
          val = builder.toString();
        } else {
          val = content.toString();
        }
        doc = new BsonDocument();
        doc.put("$contains", new BsonString(val));
        // The search is keyed by "*"; the rewritten value is stored by the shared put after the
        // switch.
        key = "*";
        value = doc;
        break;
      }
      // $where is rejected outright; $comment is kept unchanged, since its break reaches the
      // shared put below the switch.
      case "$where":
          // $where not supported
          throw new MongoSodaException("invalid filter");
      case "$comment":
         break;
      // Each element must be a document; it is rewritten recursively and replaced in the same
      // array, which is then stored under the same operator key.
      case "$and":
      case "$or":
      case "$nor": {
        // recursively translate subdocuments inside each
        if (!value.isArray()) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                "operator " + key + " needs array value");
        }

        BsonArray array = value.asArray();

        int size = array.size();
        for (int i = 0; i < size; i++) {
          BsonDocument doc = array.get(i).asDocument();
          array.set(i, rewriteFilter(cmd, doc));
        }
        break;
      }
      default:
        // _id with a valid key value, an array of such values, or {$in: [...]} of them becomes the
        // $id key, e.g. {_id: {$in: ["a", "b"]}} gives {$id: ["a", "b"]}. Other _id forms stay
        // under the key "_id" without path translation and continue below.
        if (key.equals("_id")) {
          // Mongo allows foo or ["foo", "bar"] in eq clause
          if (value.isDocument()) {
            BsonDocument inStmt = (BsonDocument) value;
            if (inStmt.size() == 1) {
              BsonValue idArray = inStmt.get("$in");
              if (idArray != null && idArray.isArray()
                  && checkIdValue(idArray)) {
                key = ORACLE_ID_FIELD;
                value = idArray;
                newFilter.put(key, value);
                continue;
              }
            }
          } else if (value.isArray() && checkIdValue(value)) {
            key = ORACLE_ID_FIELD;
            newFilter.put(key, value);
            continue;
          } else if (checkIdValue(value)) {
            key = ORACLE_ID_FIELD;
            newFilter.put(key, value);
            continue;
          }
        } else {
          // Every other field key is converted from MongoDB path syntax by translatePathString.
          key = translatePathString(key);
        }

        // A null comparison also matches a missing field: {a: null} becomes {$or: [{a: null}, {a:
        // {$exists: false}}]}, stored directly under "$or".
        if (value.isNull()) {
          BsonArray nullArray = new BsonArray();
          BsonDocument doc = new BsonDocument();
          doc.put(key, value);
          nullArray.add(doc);
          doc = new BsonDocument();
          doc.put("$exists", BsonBoolean.FALSE);
          doc = new BsonDocument(key, doc);
          nullArray.add(doc);
          newFilter.put("$or", nullArray);
          continue;        
        }

        // multiple regex terms must be moved into a $and
        if (checkRegexValue(value)) {
          // The translated key is recorded here; the value itself is still rewritten and stored
          // below.
          if (regexKeys == null) {
            regexKeys = new ArrayList<String>();
          }
          regexKeys.add(key);
        }

        String trail = null;
        if (value.isDocument()) {
          boolean nested;
          // translate fields in expression
          BsonDocument doc = value.asDocument();

          // An $elemMatch that is the only condition on a field is folded into a [*] path step,
          // e.g. {a: {$elemMatch: {$gt: 1, $lt: 5}}} gives {"a[*]": {$gt: 1, $lt: 5}}.
          if (doc.size() == 1 && doc.getFirstKey().equals("$elemMatch")) {
            // Step 1, replace the elemMatch with [*]
            key = key + "[*]";
            // Step 2, we can collapse the elemMatch into the field because in
            // Mongo, elemMatch is actually somewhat restrictive, but in Oracle
            // it is normal. 
            // TBD: modify nested docs to prevent upward jumps
            BsonValue v = doc.get("$elemMatch");
            if (!v.isDocument()) {
              throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                    "$elemMatch");
            }
            doc = v.asDocument();
            nested = false;
            for (Iterator<Map.Entry<String, BsonValue>> iterator = doc.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, BsonValue> subq = iterator.next();
                String op = subq.getKey();
                BsonValue qv = subq.getValue();
                // Field names inside $elemMatch mean element sub-document conditions; each value
                // is rewritten as a leaf and wrapped by its trailing function when there is one,
                // e.g. {a: {$elemMatch: {x: 1}}} gives {"a[*]": {x: 1}}.
                if (!op.startsWith("$")) {
                  nested = true;
                  trail = BsonJsonUtils.getTrailingFunction(qv);
                  qv = rewriteLeafValue(qv);
                  if (trail != null) {
                    qv = new BsonDocument(trail, qv);
                  }
                  subq.setValue(qv);
                  continue;
                }
                if (key.equals("$or") || key.equals("$nor") || key.equals("$and")) {
                  throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                     "$elemMatch");
                }
                // TBD: need way to explicitly prevent nested jumps up tree
            }
            // Conditions on element fields are stored as they are; a lone $and is flattened into
            // one document; any other operator set is rewritten as a leaf expression.
            if (nested) { 
              newFilter.put(key, doc);
              continue;
            } else if (doc.size() == 1 && "$and".equals(doc.getFirstKey())) {
              // rewriteElemMatchConjunct merges the $and members into a single condition document.
              newFilter.put(key, rewriteElemMatchConjunct(doc));
              continue;
            } else {
              // put "fieldname" => { ... fieldmatch content}
              trail = BsonJsonUtils.getTrailingFunction(doc);
              BsonValue nv = rewriteLeafValue(doc);
              if (trail != null) {
                newFilter.put(key, new BsonDocument(trail, nv));
                continue;
              } else {
                newFilter.put(key, nv);
                continue; // we've already added the new key/value pair.
              }
            }
          }
        }
        // When getTrailingFunction names a function, the rewritten value is wrapped as {function:
        // value}, except under the $id key.
        trail = BsonJsonUtils.getTrailingFunction(value);
        value = rewriteLeafValue(value);
        if (trail != null && !key.equals(ORACLE_ID_FIELD)) {
          value = new BsonDocument(trail, value);
        }
        break;
      }
      newFilter.put(key, value);
    }

    // if More than one key has regex, then move to $and
    if (regexKeys != null && regexKeys.size() > 1) {
      // The regex terms join an existing $and array when there is one, each moved into its own
      // single-key document, e.g. {a: /x/, b: /y/} becomes {$and: [{a: ...}, {b: ...}]}.
      BsonValue andVal = newFilter.get("$and");
      BsonArray regexArray = (andVal != null && andVal.isArray()) ?
                             andVal.asArray() : new BsonArray();
      newFilter.put("$and", regexArray);
      for (String rkey : regexKeys) {
        regexArray.add(new BsonDocument(rkey, newFilter.remove(rkey)));
      }
    }
    return newFilter;
  }

  /**
   * Flattens {$and: [{x: 1}, {y: 2}]} into {x: 1, y: 2} by reusing the document after removing
   * $and; the document must hold only $and, and its value must be an array of documents.
   */
  private static BsonValue rewriteElemMatchConjunct(BsonDocument doc) throws MongoSodaException {

    // {$elemMatch : {$and : [modifiers....]}}}
    // => {... modifieres...}
    // Note that the new modifier list must not produce name conflicts!

    BsonValue and = doc.remove("$and");      

    if (and == null || !and.isArray() || doc.size() > 0) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
              "$elemMatch");
    }
    BsonArray arr = and.asArray();

    for (BsonValue value : arr.getValues()) {
      if (!value.isDocument()) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
              "$elemMatch");
      }
      BsonDocument d = value.asDocument();
      // Operator keys and field names repeated across members are rejected, because merging them
      // into one document would lose or change a condition.
      for (Map.Entry<String, BsonValue> e : d.entrySet()) {
        String k = e.getKey();
        BsonValue v = e.getValue();
        // can't add $modifiers or fieldnames that are already present.
        if (k.startsWith("$") || doc.containsKey(k)) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                "$elemMatch");
        }
        doc.put(k, v);
      }
    }    
    return doc;
  }

    /**
     * Check for supported id clause values - this is a bit restrictive since the
     * Mongo Driver supports all values excpet dotted keys, and Oracle really only
     * supports Strings.
     *
     * @param value
     * @return true if value is acceptable
     */
    static boolean checkIdValue(BsonValue value) {
      // Valid single key values pass, and arrays pass when every member passes recursively, so an
      // empty array is accepted.
      if (BsonJsonUtils.validKeyValue(value) != null) {
        return true;
      } else if (value.isArray()) {
        for (BsonValue v : value.asArray()) {
          if (!checkIdValue(v)) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    }

        /**
         *
         * Checks for regex terms inside a filter term
         *
         * @param value
         * @return true if contains regexps
         */
    static boolean checkRegexValue(BsonValue value) {
      // Only a bare regex or a single-key {$not: regex} counts; a regex nested deeper, or {$regex:
      // ...}, is not detected.
      if (value.isRegularExpression()) {
        return true;
      } else if (value.isDocument())  {
        BsonDocument doc = value.asDocument();
        if (doc.size() == 1 && doc.getFirstKey().equals("$not") && doc.get("$not").isRegularExpression()) {
          return true;
        } 
      }
      return false;
    }


    /**
     *   Checks for valid scalar leaf in filter value range; we may extend this
     *   for operators that allow complex object values.
     *
     *   @param value
     *   @param scalar whether only scalar type is required
     *   @return true if supported type, false otherwise
     */
    static boolean checkLeafValue(BsonValue value, boolean scalar) {
      // BSON type codes 1 to 19 index the supported table; scalar use needs an entry above 0, and
      // other use accepts 0 too. Codes outside that range return false.
      int type = value.getBsonType().getValue();
      if (type >= 1 && type <= 19) {
            if (scalar) {
              return BsonJsonUtils.supported[type] > 0;
            } else {
              return BsonJsonUtils.supported[type] >= 0;
            }
      }
      return false;
    }

    /**
     * Ensure the leaf value is supported by Oracle SQL/JSON and if this is a
     * document, then scan and translate the contained field names.
     *
     * @param leafValue The Mongo value to rewrite.
     * @return The Mongo value translated to Oracle form.
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    static BsonValue rewriteLeafValue(BsonValue leafValue)
    throws MongoSodaException, BsonInvalidOperationException {
      // Non-document values must be supported scalars; a regex is turned into the $likeRegex form,
      // and binary values are limited to subtypes 0, 3 and 4.
      if (!leafValue.isDocument()) {
        // Must be a string, number, boolean, etc.
        if (!checkLeafValue(leafValue, true)) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                      "leaf value type not supported: " +
                                   leafValue.getBsonType().toString());
        } else if (leafValue.isRegularExpression()) {
          // Example: /Ab/ gives {$likeRegex: "Ab"}, and /Ab/i gives {$lower: {$likeRegex: "ab"}};
          // any other option string is rejected.
          String pattern = leafValue.asRegularExpression().getPattern();
          String options = leafValue.asRegularExpression().getOptions();
          BsonDocument regex = new BsonDocument();

          // Case-insensitive matching is done by lower-casing the pattern under a $lower wrapper,
          // so patterns containing a backslash are rejected for the "i" option.
          if (options == null ||  options.equals("")) {
            regex.put("$likeRegex", new BsonString(pattern));
            return regex;
          } else if (options.equals("i")) {
            // oracle doesn't support \ escape in caseless search
            if (pattern.contains("\\")) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
            "unsupported regex options: " + options);
            }
            // convert pattern to lower case
            pattern = pattern.toLowerCase();
            regex.put("$likeRegex", new BsonString(pattern));
            return new BsonDocument("$lower", regex);
          } else {
            throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                  "invalid regex options: " + options);
          }         
        } else if (leafValue.isDateTime()) {
          String tstamp = Instant.ofEpochMilli(leafValue.asDateTime().getValue()).toString();
          if (tstamp.endsWith("Z")) {
            tstamp = tstamp.substring(0,tstamp.length()-1);
          }
        } else if (leafValue.isBinary()) {
          // Other binary subtypes are rejected; accepted binary values are returned unchanged.
          int subtype = leafValue.asBinary().getType();
          if (subtype != 0 && subtype != 3 && subtype != 4) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                 "unsupported brinay leaf value");
          }
        }
        return leafValue;
      } else {
        BsonDocument doc = (BsonDocument)leafValue;
        // A document leaf must be a non-empty operator expression; a plain embedded document such
        // as {x: 1} is rejected.
        if (doc.size() == 0 || doc.getFirstKey().startsWith("$") == false) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                   "unsupported leaf value type: " +
                                "Object");
        }
        // {$geoIntersects : {$geometry : {..}}}
        // {$geoWithin : {$geometry : {...}}}
        // {$geoNear : {$geometry : {..}, $maxDistance : 123 }} 
        // =>
        // {$intersects : { all in geoJSON}}
        // {$within: {... all in geoJSON}}
        // {$near : { $geometry: {... geoJSON}, $distance : 123, $unit : "METER"}}
        // Extract value from $geoX keyword, keep JSON data
        BsonValue val = (BsonDocument)doc.remove("$geoIntersects");
        // $geoIntersects and $geoWithin are renamed to $intersects and $within with their GeoJSON
        // operands kept unchanged.
        if (val != null) {
           doc.put(ORACLE_INTERSECTS, val);
        }
        val = doc.remove("$geoWithin");
        if (val != null) {
           doc.put(ORACLE_WITHIN, val);
        }

        // $geoNear, $near and $nearSphere all end up as $near; $maxDistance becomes $distance,
        // $minDistance becomes $excludeDistance, and $unit "METER" is added. E.g. {$near:
        // {$geometry: g, $maxDistance: 100}} gives {$near: {$geometry: g, $distance: 100, $unit:
        // "METER"}}.
        val = doc.remove("$geoNear");
        if (val == null) val = doc.remove(ORACLE_NEAR);
        if (val == null) val = doc.remove("$nearSphere");

        if (val != null) {
           BsonDocument valDoc = val.asDocument();
           BsonValue geometry = valDoc.get("$geometry");
           if (geometry == null || !geometry.isDocument()) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                "unsupported geoSpatial value");
           }
           // The near operand must contain a $geometry document; otherwise the geo value is
           // rejected.
           BsonValue distance = valDoc.remove("$maxDistance");
           BsonValue minDistance = valDoc.remove("$minDistance");
           if (distance != null) {
              valDoc.put("$distance", distance);
           } 
           if (minDistance != null) {
              valDoc.put("$excludeDistance", minDistance);
           }
           valDoc.put("$unit", new BsonString("METER"));
           doc.put(ORACLE_NEAR, valDoc);
        }

        // {$regex, $options} takes its pattern from a regex value or a string; options embedded in
        // a regex value take precedence over $options.
        val = doc.remove("$regex");
        if (val != null) {
           BsonRegularExpression regex = val.isRegularExpression() ?
                         val.asRegularExpression() : null;
           String pattern = regex != null ?
                 regex.getPattern() : val.asString().getValue();
           val = doc.remove("$options");
           String options = regex != null ? regex.getOptions() : null;
           
           if (options == null) {
               options = val != null ? val.asString().getValue() : null;
           } 
           // With "i", the result is {$lower: {$likeRegex: lower-cased pattern}}; any other option
           // value gives a plain $likeRegex.
           if (options != null && options.equals("i")) {
              if (pattern.contains("\\")) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                              "unsupported regex options " + options);
              }
              pattern = pattern.toLowerCase(); 
              BsonDocument regexDoc =
                    new BsonDocument("$likeRegex", new BsonString(pattern));
              // make $lower the outer
              doc.put("$lower", regexDoc);
           } else {
              doc.put("$likeRegex", new BsonString(pattern));
           }
        }

        // {$not: {$size: n}} is turned into {$size: {$ne: n}} and returned at once, skipping the
        // operator checks below.
        val = doc.get("$not");
        if (val != null && val.isDocument()) {
          BsonDocument valDoc = val.asDocument();
          if (valDoc.size() == 1 && valDoc.containsKey("$size")) {
            doc.remove("$not");
            val = valDoc.remove("$size");
            valDoc.put("$ne", val);
            doc.put("$size", valDoc); 
            return doc;
          }
        }

        // Operators are checked in place; keys with no case here (such as $likeRegex, $lower or
        // $near produced above) pass through unchecked.
        for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {

          String key = entry.getKey();
          BsonValue value = entry.getValue();
          BsonDocument valDoc = value.isDocument() ? value.asDocument() : null;

          switch (key) {
          case "$eq":
          case "$ne":
          case "$gt":
          case "$gte":
          case "$lt":
          case "$lte":
              // Comparison operands must be supported scalars.
              if (!checkLeafValue(value, true)) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                        "leaf value type not supported: " +
                                       value.getBsonType().toString());
              }
              break;
          case "$in":
          case "$nin":
          case "$all":        // leafValue check, query operator values should be scalar
              // $in, $nin and $all need arrays whose every member is a supported scalar.
              if (!value.isArray()) {
                  throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                     "operator " + key +
                     " needs array value");
              }
              BsonArray array = value.asArray();
              Iterator<BsonValue> iter = array.iterator();
              while (iter.hasNext()) {
                val = iter.next();
                if (!checkLeafValue(val, true)) {
                  throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                            "leaf value type not supported: " +
                                         value.getBsonType().toString());
                }
              }
              break;
          // The $not operand is rewritten recursively and written back through the entry.
          case "$not":
              // recursively process sub value
              value = rewriteLeafValue(value);
              entry.setValue(value);
              break;
          // These operators have no translation and fail the whole filter.
          case "$jsonSchema":         // not supported
          case "$mod":
          case "$where":
          case "$bitsAllClear":
          case "$bitsAllSet":
          case "$bitsAnyClear":
          case "$bitsAnySet":
            throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                "operator " + key + " not supported");
          // $exists and $size pass through unchanged.
          case "$exists":
          case "$size":       // leave $size unchanged
             break;
          case "$type": {
             // translate value
             BsonString osonType = null;
             // An integer or string type name is mapped to its OSON type; the value is replaced
             // only when a mapping exists, and other operand types are rejected.
             if (value.isInt32()) {
               osonType = BsonJsonUtils.getOsonType(value.asInt32().intValue());
             } else if (value.isString()) {
               osonType = BsonJsonUtils.BsonToOsonType.get(value);
             } else {
                throw new MongoSodaException(MongoMessage.RR_INVALID_QUERY,
                                   "$type requires string or int value");
             }
             if (osonType != null) {
               entry.setValue(osonType);
             }
             if (value.isDocument()) {
	         valDoc = value.asDocument();
	         String subKey = valDoc.getFirstKey();
	         if (!("$in".equals(subKey) || "$nin".equals(subKey)))
			continue;
                 BsonArray valArray = value.asDocument().getArray(key);            
		 for (int i = 0; i < valArray.size(); i++) {
			osonType = null;
                 	BsonValue member = valArray.get(i);
			if (member.isInt32()) {
               			osonType = BsonJsonUtils.getOsonType(value.asInt32().intValue());
			} else if (member.isString()) {
			   osonType = BsonJsonUtils.BsonToOsonType.get(member);
			}
			if (osonType != null) {
			   valArray.set(i, osonType);
			}                
		 }
             } 
             break;
          }
          }
        }
        // move $lower outside of $not
        val = doc.get("$not");
        // A $lower produced inside $not is lifted outside it: {$not: {$lower: X}} becomes {$lower:
        // {$not: X}}, e.g. for {$not: /ab/i}.
        if (val != null && val.isDocument()) {
          BsonDocument valDoc = val.asDocument();
          if (valDoc.size() == 1 && valDoc.getFirstKey().equals("$lower")) {
            doc.put("$lower", new BsonDocument("$not", valDoc.get("$lower")));
            doc.remove("$not");
          }
        }
        return doc;
      }
    }

    /**
     * Throw an Exception with InvalidUpdate error code and the specified detail
     * string.
     *
     * @param reason
     *
     * @throws MongoSodaException
     */
    static void throwInvalidUpdate(String reason)
            throws MongoSodaException {

        // Never returns normally; callers that follow it with more statements rely on the throw to
        // stop.
        MongoMessage msg = MongoMessage.RR_INVALID_UPDATE;

        throw MongoSodaException.buildException(msg, reason);
    }


    /**
     * Process an array of BsonDocuments containing arrayFilters
     *
     * @param afilters
     * @return map from reference name to its filter document, or null
     */

    static HashMap<String, BsonDocument>
            getArrayFilters(BsonArray afilters)
            throws MongoSodaException {

        // A null array gives a null map; an empty array gives an empty map.
        HashMap<String, BsonDocument> filters = null; // default return

        if (afilters != null) {
            filters = new HashMap<String, BsonDocument>();
            for (BsonValue filterVal : afilters) {
                if (filterVal.isDocument()) {
                    BsonDocument arrayFilter = filterVal.asDocument();
                    // Each entry is keyed by its reference name, e.g. {"x.grade": {$gte: 85}} is
                    // stored under "x"; a later filter with the same name replaces an earlier one.
                    String key = extractRefKey(arrayFilter);
                    if (key == null) {
                        throw buildException(
                                  MongoMessage.RR_INVALID_ARGUMENT,
                                  "arrayFilter");
                    }
                    filters.put(key, arrayFilter);
                } else {
                    throw buildException(
                                  MongoMessage.RR_INVALID_ARGUMENT,
                                  "arrayFilter");
                }
            }
        }
        return filters;
    }

    /**
     * For update operation, we need to construct an update document. From the filter
     * if possible one exists ( filter only contains $and and eq leaf)
     * The function mimics Mongodb's equality matching behavior
     *
     * @param qDoc query document
     * @return reformatted Query document or {NULL} Query document
     * @throws MongoSodaException
     */

    static BsonDocument
            filterToUpsertDoc(BsonDocument qDoc)
            throws MongoSodaException {


        // A null filter yields null, and OperatorUpdate.runUpdate returns false for a null target.
        if (qDoc == null) {
            return qDoc;
        }
        BsonDocument insertDoc = new BsonDocument();
        Set<Map.Entry<String, BsonValue>> entries = qDoc.entrySet();

        for (Map.Entry<String, BsonValue> qvpair : entries) {

            String key = qvpair.getKey();
            BsonValue value = qvpair.getValue();

            // Among $-keys only a top-level $and array is used, and only its single-key,
            // non-operator terms; $or and other operators add nothing, and a non-document $and
            // term is rejected as an invalid filter.
            if (key.startsWith("$")) {
                if (key.equals("$and") && value.isArray()) {
                    BsonArray clauses = value.asArray();
                    int len = clauses.size();

                    for (int i = 0; i < len; i++) {
                        BsonValue term = clauses.get(i);
                        if (!term.isDocument()) {
                            throwInvalidUpdate("invalid filter");
                        }
                        BsonDocument entry = term.asDocument();
                        if (entry.size() == 1) {
                            key = entry.getFirstKey();
                            if (!key.startsWith("$")) {
                              BsonValue val = entry.get(key);
                              addEntry(insertDoc, key, val);
                            }
                        }
                    }
                }
            } else {
                 // E.g. {a: 1, "b.c": {$eq: 2}, $and: [{d: 3}, {e: {$gt: 1}}]} yields {a: 1, b:
                 // {c: 2}, d: 3}.
                 addEntry(insertDoc, key, value);
            }
        }
        return insertDoc;
      }



    /**
     * Returns a copy with a plain _id first when the filter's _id is exactly {$eq: scalar}; every
     * other filter comes back as the same object. E.g. {a: 1, _id: {$eq: 5}} gives {_id: 5, a: 1}.
     */
    static BsonDocument
            filterToKeyedDoc(BsonDocument qDoc) {

    if (qDoc == null) {
        return qDoc;
    }

    // If the filter has an _id {$eq: scalar} clause, move the plain
    // key value to the front and keep all other fields.
    BsonValue key = qDoc.get("_id");
    if (key != null) {
      if (!key.isDocument()) {
        return qDoc;
      }
      BsonDocument keyexpr = key.asDocument();
      if (keyexpr.size() != 1) {
        return qDoc;
      }
      // Only number, string, date, boolean, ObjectId and binary operands qualify; other $eq
      // operands leave the filter unchanged.
      BsonValue keyval = keyexpr.get("$eq");
      if (keyval == null) {
        return qDoc;
      } else if (keyval.isNumber() || keyval.isString() || keyval.isDateTime()
              || keyval.isBoolean() || keyval.isObjectId() || keyval.isBinary()) {
        BsonDocument doc = new BsonDocument();
        doc.append("_id", keyval);
        for (Map.Entry<String,BsonValue> e : qDoc.entrySet()) {
           String keystr = e.getKey();
           if (keystr.equals("_id")) continue;
           doc.append(keystr, e.getValue());
        }
        return doc;
      }
    } 
   return qDoc;
}

    /**
     * Adds one equality term to insertDoc, creating nested documents for dotted paths; operator
     * terms other than $eq contribute nothing.
     */
    private static void addEntry(BsonDocument insertDoc, String fields,
                                 BsonValue value) {
      // check if value is a directive
      if (value.isDocument()) {
        // A $eq operand that is itself an operator document is skipped, whereas a plain embedded
        // document is stored as it is.
        String key = value.asDocument().getFirstKey();
        if (key != null && key.startsWith("$")) {
          if (!key.equals("$eq")) return;
          value = value.asDocument().get(key);
          if (value.isDocument() && value.asDocument().getFirstKey().startsWith("$")) {
            return;
          }
        }
      }
      String key = null;
      BsonDocument doc = insertDoc;

      // Intermediate documents are reused when present and created when missing, and a
      // non-document value in the way is replaced, e.g. "a.b.c" with 5 gives {a: {b: {c: 5}}}.
      // StringTokenizer drops empty tokens, so "a..b" acts as "a.b".
      if (fields.contains(".")) {
        StringTokenizer paths = new StringTokenizer(fields, ".");       

        String token = null;

        while (paths.hasMoreTokens()) {
          token = paths.nextToken();
          if (key != null) {
            BsonValue val = doc.get(key);
            BsonDocument newdoc;
            if (val != null && val.isDocument()) {
              newdoc = val.asDocument();
            } else {
              newdoc = new BsonDocument();
              doc.put(key, newdoc);
            }
            doc = newdoc;
          }
          key = token;
        }
        doc.put(key, value);
      } else {
        key = fields;
        doc.put(key, value);
      }
    }

    /**
     * Finds the array-filter reference name: it descends through leading operator keys whose
     * values are documents and returns the first key up to its first dot. E.g. {x: {$gte: 1}}
     * gives "x", and {$or: [...]} gives null.
     */
    static String extractRefKey(BsonDocument filter) {
        if (filter.size() == 0) {
            return null; // no reference found at this level of the filter
        }

        // Only the first key at each level is looked at; other keys in the same document are
        // ignored.
        String key = filter.getFirstKey();
        if (key.startsWith("$")) {
            BsonValue val = filter.get(key);
            if (val.isDocument()) {
                return extractRefKey(val.asDocument());
            } else {
                return null;
            }
        } else {
            if (key != null) {
                int idx = key.indexOf(".");
                if (idx >= 0) {
                    return key.substring(0, idx);
                } else {
                    return key;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Check to see if the update can be done using mongodb merge patch.
     *
     * @param ctx
     * @param updateDoc
     * @return merge document if one exists, {@code null } otherwise.
     * @throws MongoSodaException
     */

    static BsonDocument updateToMergePatch(MongoContext ctx, 
                                           BsonDocument updateDoc)
            throws MongoSodaException {

        // Builds a merge-patch document when the update uses only $set, $unset and $currentDate on
        // non-positional paths, and returns null so the caller can apply operators instead. E.g.
        // {$set: {"a.b": 1}, $unset: {c: ""}} gives {a: {b: 1}, c: null}.
        if (updateDoc.isEmpty()) {
            return updateDoc;
        }
        BsonDocument mergeDoc = new BsonDocument();

        Set<Map.Entry<String, BsonValue>> entries = updateDoc.entrySet();
        BsonDateTime date = null;
        BsonTimestamp timestamp = null;
        for (Map.Entry<String, BsonValue> nvpair : entries) {

            String op = nvpair.getKey();
            boolean unset = false;
            boolean setDate = false;

            // Recognised operators that need the current value return null, and unknown operators
            // are rejected.
            switch (op) {
            case "$set":
                break;
            case "$unset":
                unset = true;
                break;
            case "$currentDate":
                setDate = true;
                if (date == null) {
                     date = new BsonDateTime(ctx.getExecStartTime());
                }
                // The date and timestamp are computed once per call, so every $currentDate field
                // gets the same value: seconds from the execution start time plus System.nanoTime
                // modulo one billion as the increment.
                if (timestamp == null) {
	                timestamp = new BsonTimestamp((int) (ctx.getExecStartTime()/1000),
                                    (int) (System.nanoTime() % 1000000000L));
                }
                break;
            case "$inc":
            case "$min":
            case "$max":
            case "$mul":
            case "$rename":
            case "$setOnInsert":
            case "$addToSet":
            case "$pop":
            case "$push":
            case "$pull":
            case "$pullAll":
            case "$bit":
                // Returning null here means no merge patch is possible, not an error.
                return null;
            default:
                throwInvalidUpdate("unsupported modification " + op);
                break;
            }

            BsonValue bval = nvpair.getValue();
            if (!bval.isDocument()) {
                throwInvalidUpdate(op + " " +
                                   bval.getBsonType().toString());
            }

            BsonDocument opdoc = bval.asDocument();

            if (opdoc.size() == 0) {
                throwInvalidUpdate(op + " empty");
            }

            Set<Map.Entry<String, BsonValue>> oentries = opdoc.entrySet();

            for (Map.Entry<String, BsonValue> ovpair : oentries) {

                String fields = ovpair.getKey();
                String key = null;
                BsonDocument doc = mergeDoc;
                
                // Changing _id is rejected in every operator.
                if (fields.equals("_id")) {
                    throwInvalidUpdate("change of _id");
                }
                

                // A dotted path becomes nested merge documents; a positional "$" step or a numeric
                // step makes the update unsuitable for merging, so null is returned.
                if (fields.contains(".")) {
                    StringTokenizer paths = new StringTokenizer(fields, ".");                                       
                    String token = null;
                    
                    while (paths.hasMoreTokens()) {
                        token = paths.nextToken();
                        if (token.startsWith("$")) {
                            // $ project is not support for now
                            return null;
                        }
                        try {
                            // The parse is used only to detect a numeric step; any number, e.g.
                            // "a.0.b", ends the merge attempt.
                            Integer.parseInt(token);
                            // do nothing if this is integer path
                            return null;
                        } catch (NumberFormatException e) {
                            if (key != null) {
                                BsonValue val = doc.get(key);
                                BsonDocument newdoc;
                                if (val != null && val.isDocument()) {
                                    newdoc = val.asDocument();
                                } else {
                                    newdoc = new BsonDocument();
                                    doc.put(key, newdoc);
                                }
                                doc = newdoc;
                            }
                            key = token;
                        }
                    }
                } else {
                    key = fields;             
                }

                
                BsonValue mval = ovpair.getValue();
                
                // $currentDate accepts true/false (giving the date) or {$type:
                // "date"|"timestamp"}; other forms are rejected.
                if (setDate) {
                    if (mval.isBoolean()) {
                        mval = date;
                    } else if (mval.isDocument()) {
                        BsonDocument mdoc = mval.asDocument();
			BsonValue dval = mdoc.get("$type");
                        if (dval == null || !dval.isString()) {
                              throwInvalidUpdate("Invalid type for $currentDate");
                        }
                        if (dval.asString().getValue().equals("date")) {
                            mval = date;
                        } else if (dval.asString().getValue().equals("timestamp")) {
                            mval = timestamp;
                        } else {
                             throwInvalidUpdate("Invalid type for $currentDate");
                        }
                    } else {
                        throwInvalidUpdate("Invalid type for $currentDate");
                    }
                }

                // Setting the same leaf twice in one update, e.g. through $set and $unset, is
                // reported as a conflict.
                if (doc.get(key) != null) {
                    throwInvalidUpdate("Update conflict at '" + key + "'");
                }

                // $unset is written as null, which merge-patch semantics treat as removing the
                // field.
                if (unset) {
                    doc.put(key, new BsonNull());
                } else {
                    doc.put(key, mval);
                }
            }
        }

        return mergeDoc;
    }

    /**
     * Check to see if this looks like a replaceOne op rather than an update.
     *
     * @param update
     * @throws MongoSodaException if any top-level key starts with $
     */

	static void checkReplaceUpdate(BsonDocument update)
           throws MongoSodaException {

		// Any top-level key starting with "$" makes this an operator update and fails; an empty
		// document passes.
		Set<String> keys = update.keySet();
		for (String key : keys) {      
		     if (key.startsWith("$")) {
			throwInvalidUpdate("not a replace");
		     }
		 }
	}

    /**
     * Applies a top-level projection to the reported document. Inclusion builds a new document,
     * e.g. {a: 1, _id: 0} on {_id: 7, a: 2, b: 3} gives {a: 2}; pure exclusion removes keys from
     * the decoded copy, e.g. {b: 0} gives {_id: 7, a: 2}.
     */
    BsonDocument selectFields(BsonDocument selector, BsonDocument doc) 
                                              throws MongoSodaException {
        BsonDocument document = null;
        BsonDocument oldDoc = ctx.decode(doc);   
        boolean removeKey = false;
        boolean exclude = false;
        BsonValue keyVal = doc.get("_id"); 
        // _id is suppressed by a false or a numeric 0 value; projection values must be booleans or
        // numbers.
        BsonValue val = selector.get("_id");       
        
        if (val != null && (val.isBoolean() ? !val.asBoolean().getValue() : val.asNumber().intValue() == 0)) {
           removeKey = true;
        }

        Set<Map.Entry<String, BsonValue>> entries = selector.entrySet();
        for (Map.Entry<String, BsonValue> qvpair : entries) {
           String key = qvpair.getKey();
           if (key.indexOf('.') >= 0) {
              throwInvalidUpdate("selector not supported");
           }
           val = qvpair.getValue();
           // The first inclusion starts the result with the raw _id unless it is suppressed;
           // fields missing from the document are skipped.
           if (val.isBoolean() ? val.asBoolean().getValue() : val.asNumber().intValue() != 0) {
             if (document == null) {
                document = new BsonDocument();
                if (!removeKey) {
                   document.put("_id", keyVal);
                }
             }
             if (oldDoc.get(key) != null) {
               document.put(key, oldDoc.get(key));
             }
	   } else {
             // Exclusions are always removed from the decoded document, but that document is
             // returned only when no inclusion occurred.
             if (!key.equals("_id")) {
               exclude = true;
             }
	     oldDoc.remove(key);
	  }

        }
        // Any inclusion wins over the exclusions.
        if (document != null) {    
          return document;
        }
        return oldDoc;
   }

    /**
     * Stores the escaped {KEYWORD} form used when a $text word exactly matches the keyword.
     */
    private static void putOracleKeyword(String keyword) {
            reserved.put(keyword, "{"+ keyword + "}");
    }


    /**
     * Keyword-to-escaped-form map filled by the static block below and read by rewriteFilter for
     * $text searches.
     */
    static HashMap<String, String> reserved = new HashMap<String, String>(100);


    static {

        // keywords that are escaped with {} in $text searches
        putOracleKeyword("ABOUT");
        putOracleKeyword("ACCUM");
        putOracleKeyword("AND");
        putOracleKeyword("BT");
        putOracleKeyword("BTG");
        putOracleKeyword("BTI");
        putOracleKeyword("BTP");
        putOracleKeyword("EQUIV");
        putOracleKeyword("FUZZY");
        putOracleKeyword("HASPATH");
        putOracleKeyword("INPATH");
        putOracleKeyword("MDATA");
        putOracleKeyword("MINUS");
        putOracleKeyword("NEAR");
        putOracleKeyword("NOT");
        putOracleKeyword("NT");
        putOracleKeyword("NTG");
        putOracleKeyword("NTI");
        putOracleKeyword("NTP");
        putOracleKeyword("OR");
        putOracleKeyword("PT");
        putOracleKeyword("RT");
        putOracleKeyword("SQE");
        putOracleKeyword("SYN");
        putOracleKeyword("TR");
        putOracleKeyword("TRSYN");
        putOracleKeyword("TT");
        putOracleKeyword("WITHIN");
    }



    /**
     * Applies $-update operators in place to a BsonDocument. runUpdate stores the current
     * operator, path and operand in fields before each updateValue call, and the date and
     * timestamp are cached so every $currentDate within one instance shares the same values.
     */
    static class OperatorUpdate {
      BsonDocument updateDoc;
      BsonDocument targetDoc;
      Map<String, BsonDocument> arrayFilters;
      BsonDocument filter;
      boolean upsert;
      MongoContext context;

      /**
       * Per-entry state shared by runUpdate and updateValue; it is overwritten for each operator
       * and field.
       */
      boolean addField;
      boolean arrayOp;
      String op;
      String fields;
      String[] path = null;
      BsonValue mval;
      /**
       * Cached lazily by the first $currentDate entry.
       */
      BsonTimestamp timestamp;
      BsonDateTime date;


      OperatorUpdate(BsonDocument updateDoc,
                     Map<String,BsonDocument> arrayFilters,
                       BsonDocument filter,
                     boolean upsert,
                     MongoContext ctx) {
        this.updateDoc = updateDoc;
        this.arrayFilters = arrayFilters;
        this.filter = filter;
        this.upsert = upsert;
        this.context = ctx;
     }

     /**
      * Returns false when the update is empty or the target is null; otherwise returns whether any
      * field actually changed.
      */
     boolean runUpdate(BsonDocument targetDoc) throws MongoSodaException {

            if (updateDoc.isEmpty() || targetDoc == null) {
               return false;
            }
            boolean updated = false;

            Set<Map.Entry<String, BsonValue>> entries = updateDoc.entrySet();

            for (Map.Entry<String, BsonValue> nvpair : entries) {
               
               op = nvpair.getKey();
               BsonValue bval = nvpair.getValue();
               addField = false;

               // These operators may create missing fields; $setOnInsert does so only during an
               // upsert.
               if (op.equals("$inc") ||
                        op.equals("$max") ||
                        op.equals("$min") ||
                        op.equals("$mul") ||
                        op.equals("$set") ||
                        op.equals("$currentDate") ||
                        op.equals("$push") ||
                        op.equals("$addToSet") ||
                        (upsert && op.equals("$setOnInsert"))) {
                  addField = true;
               }

               // Array operators need an array at the end of the path; for $push and $addToSet a
               // missing final field is created as an empty array.
               arrayOp = (op.equals("$pull") ||
                       op.equals("$push") ||
                       op.equals("$pullAll") ||
                       op.equals("$pop") ||
                       op.equals("$addToSet"));


               if (!bval.isDocument()) {
                  throwInvalidUpdate(op + " " +
                                     bval.getBsonType().toString());
               }

               BsonDocument opdoc = bval.asDocument();

               if (opdoc.size() == 0) {
                  throwInvalidUpdate(op + " empty");
               }

               Set<Map.Entry<String, BsonValue>> oentries = opdoc.entrySet();

               for (Map.Entry<String, BsonValue> ovpair : oentries) {

                  fields = ovpair.getKey();
                  mval = ovpair.getValue();

                  if (fields.equals("_id")) {
                     throwInvalidUpdate("change of _id");
                  }

                  // Each field path is split on dots, e.g. "a.$[x].b" gives ["a", "$[x]", "b"].
                  path = fields.split("\\.");
                  // updateValue is called first in the OR expression so it runs for every field
                  // even after an earlier change.
                  updated = updateValue(targetDoc, 0, null, -1) || updated;
               }
            }
            return updated;
     }

     /**
      * Walks path from step; on arrays it recurses per element with the parent array and index.
      * When no steps remain, doc stays null and the operator writes through array.set(idx).
      */
     boolean updateValue(BsonValue value, int step, BsonArray parrent, int arrayIdx)
          throws MongoSodaException {

      BsonDocument doc = null;
      // idx and array start from the caller's element position so a recursive call with no steps
      // left updates that element directly.
      int idx = arrayIdx; // we should never go into loop if not set
      BsonArray array = parrent;
      String key = null;      
      boolean updated = false;

      while (step < path.length) {
         doc = null;
         array = null;
           
         // Each step must land on a document or an array; a scalar in the middle of the path is an
         // invalid path.
         if (value.isDocument()) {
             doc = value.asDocument();
         } else if (value.isArray()) {
            array = value.asArray();
         } else {
            throwInvalidUpdate("invalid path");
         }
         key = path[step++];

         if (doc != null) {
            value = doc.get(key);
            // A missing intermediate field becomes an empty document when fields may be added; the
            // final field is created only as an array, and only for array operators.
            if (value == null && addField) {
               // only create path item if not at the end of path, and if we
               // need to add intermediate entry
               if (step < path.length) {
                  value = new BsonDocument();
                  doc.put(key, value);
                  continue;
               } else if (arrayOp) {
                  value = new BsonArray();
                    doc.put(key, value);
               }
            }
         } else if (array != null) {
            if (key.startsWith("$")) {
               // $ filter
               int idxc = key.indexOf("]");
	       String ref = null;
               BsonValue pattern = null;
               boolean firstMatch = false;

               // Positional "$" rebuilds the array's own path from the preceding steps (["grades",
               // "$", "x"] gives "grades"), takes the filter's value there as the match pattern,
               // and updates only the first matching element.
               if (key.equals("$")) {
                  ref = "";
                  firstMatch = true;
                  // reconstruct part of array path before $
                  for (int i = 0; i < step - 1; i++) {
                     ref = (i == 0) ? path[i] : ref + "." + path[i];
                  }
                  pattern = filter.get(ref);
                  if (pattern == null) {
                     throwInvalidUpdate("Missing filter for " + ref);
                  }
                  ref = null;
               } else if (!key.equals("$[]")) {
                  // "$[name]" takes its pattern from arrayFilters and fails when the name is
                  // missing; "$[]" leaves the pattern null, so every element matches.
                  if (idxc > 2) {
                          ref = key.substring(2, idxc);
                          if (arrayFilters != null && arrayFilters.containsKey(ref)) {
                             pattern = arrayFilters.get(ref);
                          } else {
                             throwInvalidUpdate("Missing filter for " + ref);
                          } 
                      } else {
                          throwInvalidUpdate("Missing filter");
                      }
                  } else {
	               // $[] matches every element, no ref needed
                  }

	          // Each matching element is updated through the remaining path, and the method
	          // returns here, so the code below never runs for a positional step.
	          for (int i = 0; i < array.size(); i++) {                 
                     if (pattern == null || BsonJsonUtils.match(array.get(i), pattern, ref)) {
                        value = array.get(i);
                        updated = updateValue(value, step, array, i) || updated;
                        if (firstMatch) return updated; // $ ==> just return updated
                     }
                  }        
                  return updated; // all array element processed
               } else {
                  // A numeric step must be inside the array bounds, e.g. "a.1" on {a: [5, 6]}
                  // selects 6; a non-numeric, non-positional step on an array returns false
                  // without changing anything.
                  try {
                      idx = Integer.parseInt(key);
                   } catch (NumberFormatException e) {
		      return false;
                   }
                    // numeric index
                    if (idx < 0 || idx >= array.size()) {
                        throwInvalidUpdate("Invalid field " + fields);
                     }
                     value = array.get(idx);
                  }
               } else {
                   throwInvalidUpdate("Invalid field " + fields);
               }
        }
        // A missing target is allowed only for operators that may add fields, or for $unset and
        // $addToSet.
        if (mval == null ||
		 (value == null && !addField && !(op.equals("$unset")) && !(op.equals("$addToSet")))) {

                  throwInvalidUpdate("Invalid field for " + op);
              }

              // Array operators need the resolved value to be an array; otherwise a
              // RuntimeException is thrown rather than an invalid-update error.
              if (arrayOp) {
                  if (!value.isArray()) {
			throw new RuntimeException("Invalid field for " + op);
		 }
                 array = value.asArray();
           }

           // Each case clears updated when it can tell nothing changed, e.g. $set to an equal
           // value or $pull that removes nothing.
           updated = true; // assume success unless tests show otherwise
           BsonValue old = value;

           switch (op) {
           case "$set":
               // The value is written even when unchanged; only the reported result differs.
               if (mval.equals(value)) updated = false;
               if (doc != null) {
		   doc.put(key, mval);
	       } else {
                   array.set(idx, mval);
               }
               break;
           case "$unset":
               // On an array element, $unset stores null so the other elements keep their indexes.
               if (doc != null) {
                 doc.remove(key);
               } else {
                 // unset does not delete array element
                 array.set(idx, new BsonNull());
               }
               if (value == null) updated = false;          
               break;
           case "$currentDate":
               // The cached date and timestamp derive from the context's execution start time, so
               // repeated fields get equal values.
               if (date == null) {
                   date = new BsonDateTime(context.getExecStartTime());
                }
               if (timestamp == null) {
                  timestamp = new BsonTimestamp((int) (context.getExecStartTime()/1000),
                                            (int) (System.nanoTime() % 1000000000L));
               }
               if (mval.isBoolean()) {
                        mval = date;
               } else if (mval.isDocument()) {
                  BsonDocument mdoc = mval.asDocument();
		  BsonValue dval = mdoc.get("$type");
                  if (dval == null || !dval.isString()) {
                        throwInvalidUpdate("Invalid type for $currentDate");
                  }
                  if (dval.asString().getValue().equals("date")) {
                        mval = date;
                   } else if (dval.asString().getValue().equals("timestamp")) {
                     mval = timestamp;
                   } else {
                       throwInvalidUpdate("Invalid type for $currentDate");
                   }
                } else {
                  throwInvalidUpdate("Invalid type for $currentDate");
                }
               if (doc != null) {
                     doc.put(key, mval);
               } else {
                     array.set(idx, mval);
	       }
               break;
           case "$inc":
               // A missing field takes the increment itself, e.g. $inc {n: 5} on a document
               // without n sets n to 5; a non-numeric result is rejected.
               if (value == null) {
                  if (mval != null && mval.isNumber()) {
                    value = mval;
                  } else {
                    throwInvalidUpdate("Invalid type for $inc");
                  }
               } else {
                      value = BsonJsonUtils.arith(mval, value, false);
               }
               if (value == null) {
                  throwInvalidUpdate("Invalid type for $inc");
               } 
               if (old != null && old.equals(value)) updated = false;
               if (doc != null) {
                 doc.put(key, value);
               } else {
                 array.set(idx, value);
               }
               break;
           // The operand is stored only when the current value compares lower than it; the order
           // comes from BsonJsonUtils.compareTo.
           case "$max":
               // null will always be less than any value
               if (BsonJsonUtils.compareTo(value,mval) < 0) {
                  if (doc != null) {
                       doc.put(key, mval);
                  } else {
                       array.set(idx, mval);
		  }
               } else {
                  updated = false;
               }
               break;
          // A missing field or a larger current value is replaced by the operand.
          case "$min":
               // null will always be less than any value
               if (value == null || BsonJsonUtils.compareTo(value,mval) > 0) {
                  if (doc != null) {
                       doc.put(key, mval);
                  } else {
                       array.set(idx, mval);
		  }
               } else {
                  updated = false;
               }
               break;
          case "$mul":
               // A missing field is multiplied as if it were Int32 0.
               value = BsonJsonUtils.arith(mval, value == null ? new BsonInt32(0) : value, true);
               if (value == null) {
                  throwInvalidUpdate("Invalid type for $mul");
               } else if (old != null && old.equals(value)) {
                 updated = false;
               }
               if (doc != null) {
                     doc.put(key, value);
               } else {
                     array.set(idx, value);
		  }
               break;
           case "$rename":
               // The value moves under the new name within the same parent document, e.g.
               // {$rename: {"a.b": "c"}} moves a.b to a.c; array parents and non-string names are
               // rejected.
               if ((!mval.isString()) || doc == null) {
        		   throwInvalidUpdate("Invalid type for $rename");
	       }
               doc.remove(key); // TBD test for change and not present error
               String nkey = mval.asString().getValue();
               if (nkey.equals(key)) {
                  throwInvalidUpdate("$rename must have different key");
               } else {
                 doc.put(nkey, value);
               }
               break;
           case "$setOnInsert":
               // Outside an upsert, $setOnInsert changes nothing.
               if (upsert) {
                  if (doc != null) {
                       doc.put(key, mval);
                  } else {
                       array.set(idx, mval);
		  }
               } else {
                  updated = false;
               }
               break;
           case "$pop":
               // A negative operand removes the first element; zero or a positive operand removes
               // the last, e.g. {$pop: {a: -1}} on [1, 2, 3] gives [2, 3].
               idx = mval.asNumber().intValue();
               idx = (idx < 0) ? 0 : array.size() - 1;
               if (array.size() == 0) {
                  updated = false;
               } else {
                  array.remove(idx);
               }
               break;
           case "$pull": {
               // Document operands remove elements that match them as a query; other operands
               // remove elements that compare equal.
               Iterator<BsonValue> iter = array.iterator();
               int size = array.size();
               while (iter.hasNext()) {
                 BsonValue val = iter.next();
                 if (mval.isDocument()) {
                   if (BsonJsonUtils.match(val, mval.asDocument(), null)) {
                     iter.remove();
                   }
                 } else {
                   if (BsonJsonUtils.compareTo(val,mval) == 0) {
                     iter.remove();
                   }
                 }
               }
               if (size == array.size()) updated = false;
               break;
           }
	     // Without $each the operand is appended as one element. With $each, $position places the
	     // items (missing means append; negative counts from the end, e.g. -2 on a 5-element array
	     // inserts at 3), then $sort orders the array and $slice trims it.
	     case "$push":
               // process each flag
               if (mval.isDocument() && mval.asDocument().containsKey("$each")) {
                 BsonDocument pDoc = mval.asDocument();
                 BsonArray each = pDoc.get("$each").asArray();
                 int size = array.size();
                 if (!each.isEmpty()) {      
                   // A $position larger than the array appends, and a negative one past the start
                   // inserts at 0.
                   int pos = BsonJsonUtils.getNumAsInt32(pDoc, "$position",
                                                         Integer.MAX_VALUE, false);
                   if (pos >= size) {
                      array.addAll(each);
                   } else if (pos >= 0) {
                      array.addAll(pos, each);
                   } else if (-pos < size) {
                      array.addAll(size + pos, each);
                   } else {
                      array.addAll(0, each);
                   }
                 }
                 if (pDoc.containsKey("$sort")) {
                    BsonValue sortSpec = pDoc.get("$sort");
                    Comparator<BsonValue> comparator =
                          BsonJsonUtils.getBsonComparator(sortSpec);
                    if (comparator != null) {
                      array.sort(comparator);
                    } else {
                      throwInvalidUpdate("Invalid sort spec");
                    }
                 }

                 if (pDoc.containsKey("$slice")) {
                   // A positive $slice keeps the first N, a negative one keeps the last N, and 0
                   // empties the array, e.g. [1, 2, 3, 4] with $slice -2 gives [3, 4].
                   int slice = BsonJsonUtils.getNumAsInt32(pDoc, "$slice",
                                                           Integer.MAX_VALUE, true);
                   size = array.size();
                   if (slice == 0) {
                      array.clear();
                   } else if (slice > 0) {
                      while(slice < size) {
                        array.remove(--size);
                      }
                   } else {
                     while(-slice < size) {
                        array.remove(0);
                        size--;
                     }
                   }
                 }
               } else {
                  array.add(mval);
               }
               break;
          case "$pullAll": {
               // Every element equal to any item of the operand array is removed.
               int size = array.size();
               if (!mval.isArray()) {
                 throwInvalidUpdate("Invalid type for " + op);
               }
               array.removeAll(mval.asArray());
               if (array.size() == size) {
                 updated = false;
               }
               break;
          }
          case "$addToSet":
               // Items are added only when no equal element is already present, e.g. [1, 2] with
               // $each [2, 3] gives [1, 2, 3].
               if (mval.isDocument() && mval.asDocument().containsKey("$each")) {
                 BsonDocument pDoc = mval.asDocument();
                 BsonArray each = pDoc.get("$each").asArray();
                 if (!each.isEmpty()) {
                   for (BsonValue aval : each) {
                      if (!array.contains(aval)) {
                         array.add(aval);
                      }
                   }
                 }
               } else {
                 if (!array.contains(mval)) {
                    array.add(mval);
                 } else {
                   updated = false;
                 }
               }
               break;
           case "$bit":       
	      // Both the field and the operand must be Int32 or Int64, and only the first key of
	      // {and|or|xor: n} is used; e.g. Int32 5 with {or: 2} gives Int32 7.
	      if (!(value.isInt32() || value.isInt64()) || !mval.isDocument()
                        || mval.asDocument().isEmpty()) {
                 throwInvalidUpdate("Invalid type for " + op);
               }

               BsonDocument bdoc = mval.asDocument();
               String bit = bdoc.getFirstKey();
               mval = bdoc.get(bit);

               if (!(mval.isInt32() || mval.isInt64())) {
                  throwInvalidUpdate("Invalid type for " + op);
               }

               long l1 = value.asNumber().longValue();
               long l2 = mval.asNumber().longValue();

               if (bit.equals("or")) {
                 l1 |= l2;
                } else if (bit.equals("and")) {
                 l1 &= l2;
		} else if (bit.equals("xor")) {
                  l1 ^= l2;
               } else {
                  throwInvalidUpdate("Invalid type for " + op);
               }

               // The result is narrowed back to Int32 when it fits, otherwise kept as Int64.
               if (l1 <=  Integer.MAX_VALUE && l1 >= Integer.MIN_VALUE) {
                  value = new BsonInt32((int)l1);
               } else {
                  value = new BsonInt64(l1);
                 }
      
               if (doc != null) {
                     doc.put(key, value);
               } else {
                     array.set(idx, value);
	       }
               break;
          default:
               throwInvalidUpdate("Invalid opcode " + op);
               break;
          }      
	 return updated;
	}
   }
}
