/*
 * Runs aggregate, count and distinct, chosen by subType 1, 3 and 4. count and distinct turn the
 * optional query into a SODA filter and let the database handler do the work, giving 0 or an empty
 * array when the collection does not exist. aggregate pushes a leading $match down to
 * MongoCmdFind.runAggregate, gathers the matches into a list, and passes that list through each
 * remaining stage in turn. The final list is wrapped in a cursor whose first batch fills the
 * reply.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.json.common.DistinctValue;
import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * aggregate, count and distinct. A leading $match of a pipeline is run as a
 * SODA query (MongoCmdFind.runAggregate); the stages after it ($match, $sort,
 * $skip, $limit, $project, $count, $group, $unwind) run on the documents in memory.
 */
class MongoCmdAggregate extends MongoCmd
{
  /**
   * Indexed by subType; only 1, 3 and 4 name commands.
   */
  private static final String[] NAMES = { null, "aggregate", null, "count", "distinct" };

  MongoCmdAggregate(int subType)
  {
    super(subType);
  }

  MongoCmdAggregate(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return NAMES[subType];
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText((subType == 3 ? MongoMessage.HLP_COUNT
                     : subType == 4 ? MongoMessage.HLP_DISTINCT : MongoMessage.HLP_NO_DOCUMENTATION).get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdAggregate(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    // The command's own field holds the collection name, e.g. {count: "orders"}. Permission is
    // checked before the collection is set, and exists records whether the collection is there.
    String coll = getStringValue(cmd, commandName, true);
    sodaHandler = mgr.getHandler(dbname);
    checkPermission(coll, MongoPrivilege.READ);
    boolean exists = sodaHandler.setCollection(coll, commandName);
    if (subType == 1)
    {
      aggregate(dbname, coll, cmd, exists);
      return;
    }
    BsonDocument body = response.initBody();
    BsonDocument query = getDocumentField(cmd, "query", false, true);
    // An empty or absent query means no filter. The rewrite works on a clone, so it cannot change
    // the command document.
    OracleDocument filter = query == null || query.isEmpty() ? null
      : sodaHandler.createDocument(ctx.printBsonToJson(MongoCmdDml.rewriteFilter(this, query.clone())));
    if (subType == 3)
    {
      // limit 0 means unlimited and a negative limit counts by its absolute value, so limit -5
      // counts at most 5 documents.
      int limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", 0, true);
      long n = exists ? sodaHandler.count(filter, BsonJsonUtils.getNumAsInt32(cmd, "skip", 0, true),
                                          limit == 0 ? MongoSodaHandler.UNLIMITED_ROWS : Math.abs(limit), cmd.get("hint")) : 0;
      body.put("n", new BsonInt64(n));
    }
    else
    {
      String key = getStringValue(cmd, "key", true);
      BsonArray values = new BsonArray();
      if (exists)
      {
        // Each distinct value's text is wrapped as {"v": ...}, parsed as JSON into BSON, and only
        // v is kept.
        for (DistinctValue v : sodaHandler.distinct(MongoCmdDml.translatePathString(key), filter))
          values.add(ctx.encodeJsonToBson("{\"v\":" + v.getValue() + "}").get("v"));
      }
      body.put("values", values);
    }
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void aggregate(String dbname, String coll, BsonDocument cmd, boolean exists) throws MongoSodaException
  {
    setSessionFromMsg(dbname, cmd);
    BsonArray pipeline = getArrayField(cmd, "pipeline", true, false);
    BsonDocument cursorSpec = getDocumentField(cmd, "cursor", false);
    int batchSize = cursorSpec == null ? MongoContext.DEFAULT_BATCH_SIZE
      : BsonJsonUtils.getNumAsInt32(cursorSpec, "batchSize", MongoContext.DEFAULT_BATCH_SIZE, true);
    List<BsonDocument> stages = new ArrayList<>();
    for (BsonValue s : pipeline)
    {
      // Each stage must be a one-key document such as {$limit: 5}; {$limit: 5, $skip: 1} or a
      // non-document is rejected.
      if (!s.isDocument() || s.asDocument().size() != 1)
        throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, s.toString());
      stages.add(s.asDocument());
    }
    BsonDocument first = stages.isEmpty() ? null : stages.get(0);
    BsonDocument filter = null;
    // Only a $match in first position is pushed to the database, after decoding and cloning; a
    // later $match runs in memory. An empty match becomes no filter.
    if (first != null && first.containsKey("$match"))
    {
      filter = ctx.decode(first.getDocument("$match")).clone();
      stages.remove(0);
    }
    List<BsonDocument> docs = new ArrayList<>();
    response.setNamespace(dbname + "." + coll);
    if (exists)
    {
      MongoCmdFind find = new MongoCmdFind(ctx);
      find.reset();
      // Documents the find placed in the response and those from any returned cursor are all
      // collected. The response's list is then cleared and the source cursor is closed.
      MongoCursor source = find.runAggregate(dbname, coll, filter == null || filter.isEmpty() ? null : filter, null,
                                             null, 0, MongoSodaHandler.UNLIMITED_ROWS, true);
      docs.addAll(response.getDocs());
      response.getDocs().clear();
      if (source != null)
      {
        while (source.hasNext())
          docs.add(source.next());
        MongoServer.close(source);
      }
    }
    for (BsonDocument stage : stages)
      docs = stage(stage, docs);
    MongoCursor cursor = new MongoCursor(mgr.assignCursor(), sodaHandler, coll, new PipelineStage(docs));
    response.initBody();
    // When fillFromCursor returns true, the cursor is closed and the reply carries cursor id 0.
    // Otherwise the cursor is stored with the session and READ privilege and unlocked, so a later
    // request can continue it.
    if (response.fillFromCursor(cursor, batchSize, ctx))
    {
      MongoServer.close(cursor);
      response.setCursorInfo(0L, 0L);
    }
    else
    {
      cursor.setSession(ctx.getCurrentSession());
      cursor.setPrivilegeLevel(MongoPrivilege.READ);
      mgr.storeCursor(cursor);
      cursor.unlock();
    }
    response.makeCursorBody(true, true);
    response.getBody().put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private List<BsonDocument> stage(BsonDocument stage, List<BsonDocument> in) throws MongoSodaException
  {
    String op = stage.getFirstKey();
    BsonValue arg = stage.get(op);
    List<BsonDocument> out = new ArrayList<>();
    switch (op)
    {
    case "$match":
      for (BsonDocument d : in)
      {
        if (BsonJsonUtils.match(d, arg, null))
          out.add(d);
      }
      return out;
    case "$sort":
      // A sort spec that yields no comparator is an invalid stage. The sort works on a copy of the
      // input list.
      Comparator<BsonValue> cmp = BsonJsonUtils.getBsonComparator(arg);
      if (cmp == null)
        throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, op);
      out.addAll(in);
      out.sort(cmp::compare);
      return out;
    case "$skip":
      // $skip and $limit clamp to the list size: with 5 documents, $skip 7 yields none and $limit
      // 3 yields the first three. number rejects negatives and non-numbers.
      return new ArrayList<>(in.subList(Math.min(in.size(), number(op, arg)), in.size()));
    case "$limit":
      return new ArrayList<>(in.subList(0, Math.min(in.size(), number(op, arg))));
    case "$count":
      // Replaces the input with one document whose field, named by the argument, holds the count,
      // e.g. {$count: "n"} over 4 documents gives {n: 4}.
      out.add(new BsonDocument(arg.asString().getValue(), new BsonInt32(in.size())));
      return out;
    case "$project":
      for (BsonDocument d : in)
        out.add(project(d, arg.asDocument()));
      return out;
    case "$unwind":
      // The path loses its first character, the $, and is looked up as one top-level key. An array
      // yields one copy of the document per element, and a missing or null field drops the
      // document. E.g. {t: [1, 2]} gives {t: 1} and {t: 2}.
      String path = (arg.isDocument() ? arg.asDocument().getString("path") : arg.asString()).getValue().substring(1);
      for (BsonDocument d : in)
      {
        BsonValue v = d.get(path);
        if (v != null && v.isArray())
        {
          for (BsonValue e : v.asArray())
          {
            BsonDocument u = new BsonDocument(); // d may be a RawBsonDocument, which no copy of makes writable
            u.putAll(d);
            out.add(u.append(path, e));
          }
        }
        else if (v != null && !v.isNull())
          out.add(d);
      }
      return out;
    case "$group":
      return group(arg.asDocument(), in);
    default:
      throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, op);
    }
  }

  private int number(String op, BsonValue arg) throws MongoSodaException
  {
    if (!arg.isNumber() || arg.asNumber().intValue() < 0)
      throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, op);
    return arg.asNumber().intValue();
  }

  /** "$a.b" is the value at a.b, a document is evaluated field by field, other values are themselves. */
  private static BsonValue eval(BsonDocument doc, BsonValue expr)
  {
    // Walks the dotted path one key at a time and gives null once a step is missing or not a
    // document. Over {a: {b: 5}}, "$a.b" gives 5 and "$a.c" gives null.
    if (expr.isString() && expr.asString().getValue().startsWith("$"))
    {
      BsonValue v = doc;
      for (String step : expr.asString().getValue().substring(1).split("\\."))
        v = v != null && v.isDocument() ? v.asDocument().get(step) : null;
      return v;
    }
    if (expr.isDocument())
    {
      BsonDocument r = new BsonDocument();
      for (Map.Entry<String, BsonValue> e : expr.asDocument().entrySet())
      {
        BsonValue v = eval(doc, e.getValue());
        r.put(e.getKey(), v == null ? BsonNull.VALUE : v);
      }
      return r;
    }
    return expr;
  }

  private static BsonDocument project(BsonDocument d, BsonDocument spec)
  {
    // Inclusion mode holds when any key other than _id has a value that is not 0 or false, so {a:
    // 1} includes and {a: 0} excludes. Exclusion copies d and drops the keys named in the spec.
    // Inclusion starts empty and keeps _id unless the spec sets it false.
    boolean include = spec.entrySet().stream()
      .anyMatch(e -> !e.getKey().equals("_id") && !(e.getValue().isNumber() && e.getValue().asNumber().intValue() == 0)
                && !(e.getValue().isBoolean() && !e.getValue().asBoolean().getValue()));
    BsonDocument r = new BsonDocument(); // d may be a RawBsonDocument, whose clone stays read-only
    if (!include)
      r.putAll(d);
    if (include && d.containsKey("_id") && !isFalse(spec.get("_id")))
      r.put("_id", d.get("_id"));
    for (Map.Entry<String, BsonValue> e : spec.entrySet())
    {
      // In inclusion mode, 1 or true copies the field only when d has it; any other value is an
      // expression whose result, or null, is stored.
      BsonValue v = e.getValue();
      if (!include || isFalse(v))
        r.remove(e.getKey());
      else if (v.isNumber() || v.isBoolean())
      {
        if (d.containsKey(e.getKey()))
          r.put(e.getKey(), d.get(e.getKey()));
      }
      else
      {
        BsonValue x = eval(d, v);
        r.put(e.getKey(), x == null ? BsonNull.VALUE : x);
      }
    }
    return r;
  }

  private static boolean isFalse(BsonValue v)
  {
    return v != null && (v.isNumber() && v.asNumber().intValue() == 0 || v.isBoolean() && !v.asBoolean().getValue());
  }

  /** {_id: expr, field: {$sum|$avg|$min|$max|$first|$last|$push|$addToSet: expr}} */
  private List<BsonDocument> group(BsonDocument spec, List<BsonDocument> in) throws MongoSodaException
  {
    BsonValue idExpr = spec.get("_id");
    if (idExpr == null)
      throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, "$group");
    // Groups keep first-seen order and their keys compare by BsonValue equality. A document whose
    // _id expression yields nothing joins the null group.
    Map<BsonValue, List<BsonDocument>> groups = new LinkedHashMap<>();
    for (BsonDocument d : in)
    {
      BsonValue id = eval(d, idExpr);
      groups.computeIfAbsent(id == null ? BsonNull.VALUE : id, k -> new ArrayList<>()).add(d);
    }
    List<BsonDocument> out = new ArrayList<>();
    for (Map.Entry<BsonValue, List<BsonDocument>> g : groups.entrySet())
    {
      BsonDocument r = new BsonDocument("_id", g.getKey());
      for (Map.Entry<String, BsonValue> f : spec.entrySet())
      {
        if (f.getKey().equals("_id"))
          continue;
        // Every other field must be a one-key accumulator document, e.g. {total: {$sum: "$qty"}}.
        if (!f.getValue().isDocument() || f.getValue().asDocument().size() != 1)
          throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, "$group " + f.getKey());
        String acc = f.getValue().asDocument().getFirstKey();
        r.put(f.getKey(), accumulate(acc, f.getValue().asDocument().get(acc), g.getValue()));
      }
      out.add(r);
    }
    return out;
  }

  private BsonValue accumulate(String acc, BsonValue expr, List<BsonDocument> docs) throws MongoSodaException
  {
    List<BsonValue> vals = new ArrayList<>();
    for (BsonDocument d : docs)
    {
      BsonValue v = eval(d, expr);
      if (v != null)
        vals.add(v);
    }
    switch (acc)
    {
    case "$sum":
    case "$avg":
      // Only numeric values, Decimal128 included, are added and counted, starting from an Int32
      // zero. Values 2, "x", 4 give $sum 6 and $avg 6/2 = 3.0; with no numbers, $sum is 0 and $avg
      // is null.
      BsonValue sum = new BsonInt32(0);
      int n = 0;
      for (BsonValue v : vals)
      {
        if (v.isNumber() || v.isDecimal128())
        {
          sum = BsonJsonUtils.arith(sum, v, false);
          n++;
        }
      }
      if (acc.equals("$sum"))
        return sum;
      return n == 0 ? BsonNull.VALUE : new BsonDouble(sum.asNumber().doubleValue() / n);
    case "$min":
    case "$max":
      // The first value always becomes best; later values replace it only when strictly smaller
      // ($min) or larger ($max), so ties keep the earliest.
      BsonValue best = null;
      for (BsonValue v : vals)
      {
        int c = BsonJsonUtils.compareTo(v, best);
        if (best == null || (acc.equals("$min") ? c < 0 : c > 0))
          best = v;
      }
      return best == null ? BsonNull.VALUE : best;
    case "$first":
      return vals.isEmpty() ? BsonNull.VALUE : vals.get(0);
    case "$last":
      return vals.isEmpty() ? BsonNull.VALUE : vals.get(vals.size() - 1);
    case "$push":
      return new BsonArray(vals);
    case "$addToSet":
      // Duplicates are found by value equality through contains, and the order of first occurrence
      // is kept.
      BsonArray set = new BsonArray();
      for (BsonValue v : vals)
      {
        if (!set.contains(v))
          set.add(v);
      }
      return set;
    default:
      throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE, acc);
    }
  }
}
