/*
 * Static BSON helpers for the command code: QBE $type names for BSON types, checks and string
 * forms of "_id" keys, field readers with defaults, number arithmetic, a total sort order, and an
 * in-memory Mongo query matcher. The matcher is layered. match walks field paths and
 * $and/$or/$nor, and cond splits an operator document into single operators. op then evaluates
 * each operator against the values select gathered, comparing through compareTo and only within
 * one type rank (sameKind). The type map is filled once in the static initializer.
 */
package oracle.ml;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.json.util.ByteArray;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * BSON helpers of the commands: document keys, the BSON sort order,
 * arithmetic, the Mongo query matcher used on documents in memory, and
 * the mapping of BSON types to the type names of QBE filters.
 */
final class BsonJsonUtils
{
  private BsonJsonUtils()
  {
  }

  /**
   * By BSON type number (1..19): 1 a scalar usable in a filter, 0 allowed
   * but not as a scalar, -1 not allowed.
   */
  static final int[] supported = {
    -1, 1, 1, 0, 0, 1, -1, 1, 1, 1, 1, 1, -1, -1, -1, -1, 1, -1, 1, 1
  };

  /** BSON type (alias or number) to the type name of QBE $type. */
  static final Map<BsonValue, BsonString> BsonToOsonType = new HashMap<>();

  /**
   * Indexed by BSON type number, like supported; a null entry gives that number no QBE name.
   * Binary (5) and ObjectId (7) both map to "binary", and int32, int64 and decimal (16, 18, 19)
   * all map to "number".
   */
  private static final String[] OSON_TYPES = {
    null, "double", "string", "object", "array", "binary", null, "binary", "boolean", "timestamp",
    "null", null, null, null, null, null, "number", null, "number", "number"
  };

  /**
   * The Mongo $type alias of each type number, paired by index with OSON_TYPES and read only where
   * that entry is non-null.
   */
  private static final String[] BSON_ALIASES = {
    null, "double", "string", "object", "array", "binData", null, "objectId", "bool", "date",
    "null", null, null, null, null, null, "int", null, "long", "decimal"
  };

  static
  {
    // Starts at 1 because index 0 is no BSON type. Each named type is keyed twice, by alias and by
    // number, so $type accepts either form: "long" and 18 both yield "number".
    for (int i = 1; i < OSON_TYPES.length; i++)
    {
      if (OSON_TYPES[i] != null)
      {
        BsonToOsonType.put(new BsonString(BSON_ALIASES[i]), new BsonString(OSON_TYPES[i]));
        BsonToOsonType.put(new BsonInt32(i), new BsonString(OSON_TYPES[i]));
      }
    }
    // The alias "number" has no type number of its own, so the loop cannot add it.
    BsonToOsonType.put(new BsonString("number"), new BsonString("number"));
  }

  static BsonString getOsonType(int bsonType)
  {
    // Null for a type number with no QBE name, such as 6 or 11.
    return BsonToOsonType.get(new BsonInt32(bsonType));
  }

  // ---------------------------------------------------------------- keys

  static BsonValue getKeyValue(BsonDocument doc)
  {
    return doc == null ? null : doc.get("_id");
  }

  /** The value when it can be a document key (string, number, ObjectId, date, UUID/binary), else null. */
  static BsonValue validKeyValue(BsonValue v)
  {
    if (v == null)
      return null;
    switch (v.getBsonType())
    {
    case STRING:
    case OBJECT_ID:
    case INT32:
    case INT64:
    case DOUBLE:
    case DECIMAL128:
    case DATE_TIME:
      return v;
    // Binary keys are kept only for subtype 0 (generic) and subtypes 3 and 4 (the UUID subtypes);
    // any other subtype gives null.
    case BINARY:
      byte t = v.asBinary().getType();
      return t == 0 || t == 3 || t == 4 ? v : null;
    default:
      return null;
    }
  }

  /** The key as SODA stores it: ObjectIds and binaries in lower-case hex. */
  static String getKeyAsString(BsonValue v)
  {
    switch (v.getBsonType())
    {
    case STRING:
      return v.asString().getValue();
    case OBJECT_ID:
      return v.asObjectId().getValue().toHexString();
    case INT32:
      return Integer.toString(v.asInt32().getValue());
    case INT64:
      return Long.toString(v.asInt64().getValue());
    case DOUBLE:
      // Going through BigDecimal drops trailing zeros and never uses an exponent: 5.0 gives "5",
      // 1.50 gives "1.5", and 1e20 gives "100000000000000000000".
      return BigDecimal.valueOf(v.asDouble().getValue()).stripTrailingZeros().toPlainString();
    case DECIMAL128:
      return v.asDecimal128().getValue().bigDecimalValue().stripTrailingZeros().toPlainString();
    case DATE_TIME:
      // A date key is written as its epoch milliseconds in decimal.
      return Long.toString(v.asDateTime().getValue());
    case BINARY:
      return ByteArray.rawToLowerHex(v.asBinary().getData());
    default:
      return null;
    }
  }

  /** The document's key as a string, null when it has none usable. */
  static String extractKey(BsonDocument doc)
  {
    // Null when the document is null, has no "_id", or its "_id" is of a type that validKeyValue
    // rejects.
    BsonValue v = validKeyValue(getKeyValue(doc));
    return v == null ? null : getKeyAsString(v);
  }

  /**
   * The key of a filter that asks for one document by "_id" equality; the
   * equality is then removed from the filter.
   */
  static BsonValue getKeyFromFilter(BsonDocument filter)
  {
    BsonValue v = filter.get("_id");
    // {_id: {$eq: k}} with no other operator is unwrapped to k. {_id: {$gt: k}} stays a document,
    // so validKeyValue rejects it.
    if (v != null && v.isDocument() && v.asDocument().size() == 1 && v.asDocument().containsKey("$eq"))
      v = v.asDocument().get("$eq");
    if (validKeyValue(v) == null)
      return null;
    // The filter is changed in place only once a usable key is found; otherwise it is left
    // untouched.
    filter.remove("_id");
    return v;
  }

  /** Puts "_id" first: an ObjectId for 24 hex digits, else the string. */
  static void insertKey(BsonDocument doc, String key)
  {
    // Exactly 24 hex characters become an ObjectId; 23 hex digits, or 24 characters that are not
    // all hex, stay a string.
    BsonValue id = key.length() == 24 && ByteArray.isHex(key) ? new BsonObjectId(new ObjectId(key)) : new BsonString(key);
    // Copy, clear and refill so that "_id" ends up as the first key. Any old "_id" is dropped from
    // the copy, and the other fields return in their previous order.
    BsonDocument rest = doc.clone();
    doc.clear();
    doc.put("_id", id);
    rest.remove("_id");
    doc.putAll(rest);
  }

  // ---------------------------------------------------------------- values

  static boolean getAsBoolean(BsonDocument doc, String name, boolean dflt)
  {
    BsonValue v = doc.get(name);
    if (v == null || v.isNull())
      return dflt;
    if (v.isBoolean())
      return v.asBoolean().getValue();
    // A number counts as true when it is nonzero, so 0.0 is false; strings and other types fall
    // back to dflt.
    if (v.isNumber())
      return v.asNumber().doubleValue() != 0;
    return dflt;
  }

  /** A number field, dflt when absent; with strict, a value that is not a number is an error. */
  static int getNumAsInt32(BsonDocument doc, String name, int dflt, boolean strict)
  {
    BsonValue v = doc.get(name);
    if (v == null || v.isNull())
      return dflt;
    if (!v.isNumber())
    {
      if (strict)
        throw new BsonInvalidOperationException(name + " must be a number");
      return dflt;
    }
    // intValue truncates toward zero, so 2.9 reads as 2.
    return v.asNumber().intValue();
  }

  /** An ISO-8601 date/time (with offset, or UTC) in milliseconds. */
  static long dateStringToMillis(String s)
  {
    try
    {
      // First tries text that carries its own offset, such as one ending in +02:00 or Z.
      return OffsetDateTime.parse(s).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      // Text without an offset is read as UTC by appending Z. If it fits neither form,
      // Instant.parse throws DateTimeParseException to the caller.
      return Instant.parse(s.endsWith("Z") ? s : s + "Z").toEpochMilli();
    }
  }

  /** The QBE item method that a leaf value needs: $timestamp for dates. */
  static String getTrailingFunction(BsonValue v)
  {
    if (v.isDateTime())
      return "$timestamp";
    if (v.isDocument())
    {
      for (BsonValue x : v.asDocument().values())
      {
        // An operator document such as {$gt: d} or {$in: [d, ...]} needs $timestamp when any
        // operand is a date, or is an array whose first item is a date.
        if (x.isDateTime() || (x.isArray() && !x.asArray().isEmpty() && x.asArray().get(0).isDateTime()))
          return "$timestamp";
      }
    }
    return null;
  }

  /** a+b or a*b; null when either is not a number. Keeps the widest type. */
  static BsonValue arith(BsonValue a, BsonValue b, boolean mul)
  {
    // In the BSON library isNumber covers only int32, int64 and double, so Decimal128 has to be
    // tested on its own.
    if (a == null || b == null || !a.isNumber() && !a.isDecimal128() || !b.isNumber() && !b.isDecimal128())
      return null;
    // The widest input type sets the result: any Decimal128 gives a Decimal128, otherwise any
    // double gives a double, otherwise the integer path is taken.
    if (a.isDecimal128() || b.isDecimal128())
    {
      BigDecimal x = decimal(a);
      BigDecimal y = decimal(b);
      return new BsonDecimal128(new Decimal128(mul ? x.multiply(y) : x.add(y)));
    }
    if (a.isDouble() || b.isDouble())
    {
      double x = a.asNumber().doubleValue();
      double y = b.asNumber().doubleValue();
      return new BsonDouble(mul ? x * y : x + y);
    }
    long x = a.asNumber().longValue();
    long y = b.asNumber().longValue();
    // Exact long arithmetic throws ArithmeticException when the long range overflows. The result
    // stays int32 only when both inputs are int32 and the value fits: int32 2000000000 +
    // 2000000000 gives int64 4000000000.
    long r = mul ? Math.multiplyExact(x, y) : Math.addExact(x, y);
    return a.isInt64() || b.isInt64() || r != (int) r ? new BsonInt64(r) : new BsonInt32((int) r);
  }

  private static BigDecimal decimal(BsonValue v)
  {
    // A double goes through BigDecimal.valueOf, which uses its shortest decimal text, so double
    // 0.1 equals Decimal128 0.1 here.
    return v.isDecimal128() ? v.asDecimal128().getValue().bigDecimalValue()
      : v.isDouble() ? BigDecimal.valueOf(v.asDouble().getValue()) : BigDecimal.valueOf(v.asNumber().longValue());
  }

  // ---------------------------------------------------------------- order

  private static int typeRank(BsonValue v)
  {
    // All numeric types share rank 2, so int32 and double values are compared by value. Any type
    // not listed, such as JavaScript code, takes rank 12, just below MaxKey.
    switch (v.getBsonType())
    {
    case MIN_KEY:
      return 0;
    case NULL:
    case UNDEFINED:
      return 1;
    case INT32:
    case INT64:
    case DOUBLE:
    case DECIMAL128:
      return 2;
    case SYMBOL:
    case STRING:
      return 3;
    case DOCUMENT:
      return 4;
    case ARRAY:
      return 5;
    case BINARY:
      return 6;
    case OBJECT_ID:
      return 7;
    case BOOLEAN:
      return 8;
    case DATE_TIME:
      return 9;
    case TIMESTAMP:
      return 10;
    case REGULAR_EXPRESSION:
      return 11;
    case MAX_KEY:
      return 13;
    default:
      return 12;
    }
  }

  /** BSON sort order: by type, then by value; null sorts lowest. */
  static int compareTo(BsonValue a, BsonValue b)
  {
    if (a == null || b == null)
      return a == b ? 0 : a == null ? -1 : 1;
    int r = Integer.compare(typeRank(a), typeRank(b));
    if (r != 0)
      return r;
    switch (typeRank(a))
    {
    case 2:
      // Numbers compare through BigDecimal, so int32 3, int64 3 and double 3.0 are equal.
      return decimal(a).compareTo(decimal(b));
    case 3:
      return a.asString().getValue().compareTo(b.asString().getValue());
    case 4:
      return compareDocuments(a.asDocument(), b.asDocument());
    case 5:
      List<BsonValue> x = a.asArray();
      List<BsonValue> y = b.asArray();
      for (int i = 0; i < x.size() && i < y.size(); i++)
      {
        r = compareTo(x.get(i), y.get(i));
        if (r != 0)
          return r;
      }
      // When all common elements are equal, the shorter array is less: [1, 2] comes before [1, 2,
      // 0].
      return Integer.compare(x.size(), y.size());
    case 6:
      BsonBinary p = a.asBinary();
      BsonBinary q = b.asBinary();
      // Binaries are ordered by data length first, then by subtype, then by unsigned bytes, so any
      // 2-byte value sorts before any 3-byte value.
      r = Integer.compare(p.getData().length, q.getData().length);
      if (r == 0)
        r = Integer.compare(p.getType(), q.getType());
      return r != 0 ? r : Arrays.compareUnsigned(p.getData(), q.getData());
    case 7:
      return a.asObjectId().getValue().compareTo(b.asObjectId().getValue());
    case 8:
      return Boolean.compare(a.asBoolean().getValue(), b.asBoolean().getValue());
    case 9:
      return Long.compare(a.asDateTime().getValue(), b.asDateTime().getValue());
    case 10:
      return a.asTimestamp().compareTo(b.asTimestamp());
    default:
      // Types of equal rank with no rule of their own, such as regexes, fall back to ordering by
      // their toString text.
      return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }
  }

  private static int compareDocuments(BsonDocument a, BsonDocument b)
  {
    List<String> x = new ArrayList<>(a.keySet());
    List<String> y = new ArrayList<>(b.keySet());
    for (int i = 0; i < x.size() && i < y.size(); i++)
    {
      // Fields are compared pairwise in key order, value first and name second: {b: 1} comes
      // before {a: 2} because 1 < 2, before the names are looked at.
      int r = compareTo(a.get(x.get(i)), b.get(y.get(i)));
      if (r == 0)
        r = x.get(i).compareTo(y.get(i));
      if (r != 0)
        return r;
    }
    // When all common pairs are equal, the document with fewer fields is less.
    return Integer.compare(x.size(), y.size());
  }

  /**
   * The comparator of a $push $sort: 1/-1 sorts the values, a document
   * {field: 1/-1, ...} sorts documents by fields; null when invalid.
   */
  static Comparator<BsonValue> getBsonComparator(BsonValue spec)
  {
    if (spec.isNumber())
    {
      int dir = spec.asNumber().intValue();
      // The direction is truncated to int first, so 1.5 is accepted as 1, while 0 or 2 make the
      // spec invalid.
      if (dir != 1 && dir != -1)
        return null;
      return (a, b) -> dir * compareTo(a, b);
    }
    if (!spec.isDocument() || spec.asDocument().isEmpty())
      return null;
    // Starts from a comparator that ties everything, and each field adds a tie-breaker in the
    // spec's key order. {a: 1, b: -1} therefore sorts by a ascending, then by b descending.
    Comparator<BsonValue> cmp = (a, b) -> 0;
    for (Map.Entry<String, BsonValue> e : spec.asDocument().entrySet())
    {
      if (!e.getValue().isNumber())
        return null;
      int dir = e.getValue().asNumber().intValue();
      if (dir != 1 && dir != -1)
        return null;
      String path = e.getKey();
      // Each side is reduced to the first value at the path. A missing path gives null, which
      // sorts first ascending and last descending.
      cmp = cmp.thenComparing((a, b) -> dir * compareTo(first(a, path), first(b, path)));
    }
    return cmp;
  }

  private static BsonValue first(BsonValue v, String path)
  {
    List<BsonValue> vals = select(v, path);
    return vals.isEmpty() ? null : vals.get(0);
  }

  // ---------------------------------------------------------------- matcher

  /** The values at a dotted path; arrays on the way are looked into. */
  private static List<BsonValue> select(BsonValue v, String path)
  {
    // Each step maps the current values to the next. A document contributes its field; an array
    // contributes its element at a numeric step and the field of each element that is a document.
    // On {a: [{b: 1}, {b: 2}]}, "a.b" gives [1, 2] and "a.1" gives [{b: 2}]. A missing step drops
    // that value, so a missing path gives an empty list.
    List<BsonValue> cur = new ArrayList<>(List.of(v));
    for (String step : path.split("\\."))
    {
      List<BsonValue> next = new ArrayList<>();
      for (BsonValue c : cur)
      {
        if (c.isDocument() && c.asDocument().containsKey(step))
          next.add(c.asDocument().get(step));
        else if (c.isArray())
        {
          if (step.matches("\\d+") && Integer.parseInt(step) < c.asArray().size())
            next.add(c.asArray().get(Integer.parseInt(step)));
          for (BsonValue e : c.asArray())
          {
            if (e.isDocument() && e.asDocument().containsKey(step))
              next.add(e.asDocument().get(step));
          }
        }
      }
      cur = next;
    }
    return cur;
  }

  /**
   * The Mongo query matcher: true when the value satisfies the filter.
   * With ref, the filter's paths start with ref, which names the value
   * (arrayFilters); an operator filter ({$gt: 1}) applies to the value itself;
   * a filter that is not a document is an equality.
   */
  static boolean match(BsonValue value, BsonValue filter, String ref)
  {
    // A non-document filter such as 5 is an equality test on the value itself.
    if (!filter.isDocument())
      return cond(List.of(value), filter);
    BsonDocument f = filter.asDocument();
    // Only the first key is checked: {$gt: 1, $lt: 5} applies to the value as a whole, while a
    // leading $and, $or or $nor goes to the field loop.
    if (!f.isEmpty() && f.getFirstKey().startsWith("$") && !isLogical(f.getFirstKey()))
      return cond(List.of(value), f);
    for (Map.Entry<String, BsonValue> e : f.entrySet())
    {
      String key = e.getKey();
      BsonValue arg = e.getValue();
      if (isLogical(key))
      {
        // Each sub-filter is matched against the same value and ref, and the hits are counted.
        // $and fails unless all match, $or unless at least one matches, and $nor if any matches.
        // An empty $and or $nor passes; an empty $or fails.
        int hits = 0;
        for (BsonValue sub : arg.asArray())
          hits += match(value, sub, ref) ? 1 : 0;
        int n = arg.asArray().size();
        if (key.equals("$and") ? hits < n : key.equals("$or") ? hits == 0 : hits > 0)
          return false;
        continue;
      }
      List<BsonValue> vals;
      // With ref "x", key "x" tests the value itself and "x.a.b" selects a.b under it. Keys
      // without that prefix are plain paths from the value.
      if (ref != null && key.equals(ref))
        vals = List.of(value);
      else if (ref != null && key.startsWith(ref + "."))
        vals = select(value, key.substring(ref.length() + 1));
      else
        vals = select(value, key);
      // Field conditions are ANDed, and the first one that fails ends the match.
      if (!cond(vals, arg))
        return false;
    }
    return true;
  }

  private static boolean isLogical(String key)
  {
    return key.equals("$and") || key.equals("$or") || key.equals("$nor");
  }

  private static boolean cond(List<BsonValue> raw, BsonValue spec)
  {
    // A plain value, or a document whose first key has no "$", is an equality test. A document
    // filter such as {a: {b: 1}} must therefore equal the whole document at a, including its key
    // order.
    if (!spec.isDocument() || spec.asDocument().isEmpty() || !spec.asDocument().getFirstKey().startsWith("$"))
      return op(raw, "$eq", spec);
    for (Map.Entry<String, BsonValue> e : spec.asDocument().entrySet())
    {
      // $options is not evaluated on its own; it is folded into $regex, so {$regex: "^a",
      // $options: "i"} becomes one case-insensitive pattern.
      if (e.getKey().equals("$options"))
        continue;
      if (!op(raw, e.getKey(), e.getKey().equals("$regex") ? regex(e.getValue(), spec.asDocument().get("$options"))
          : e.getValue()))
        return false;
    }
    return true;
  }

  private static BsonValue regex(BsonValue pattern, BsonValue options)
  {
    // A BSON regular expression already carries its options, and any separate $options is then
    // ignored.
    if (pattern.isRegularExpression())
      return pattern;
    return new org.bson.BsonRegularExpression(pattern.asString().getValue(),
                                              options == null ? null : options.asString().getValue());
  }

  private static boolean op(List<BsonValue> raw, String op, BsonValue arg)
  {
    // Candidates are the selected values plus, one level deep, the elements of any that are
    // arrays. So {tags: "x"} matches ["x", "y"], and a whole array can still equal an array
    // argument.
    List<BsonValue> cands = new ArrayList<>(raw);
    for (BsonValue v : raw)
    {
      if (v.isArray())
        cands.addAll(v.asArray());
    }
    switch (op)
    {
    case "$eq":
      if (arg.isRegularExpression())
        return op(raw, "$regex", arg);
      // Values of different kinds are never equal, so 1 does not equal "1". A null argument also
      // matches when nothing was selected, that is, a missing field.
      return cands.stream().anyMatch(c -> sameKind(c, arg) && compareTo(c, arg) == 0)
        || (arg.isNull() && raw.isEmpty());
    case "$ne":
      // As the negation of $eq, {$ne: 5} is true for a missing field.
      return !op(raw, "$eq", arg);
    case "$gt":
    case "$gte":
    case "$lt":
    case "$lte":
      for (BsonValue c : cands)
      {
        // Range operators skip candidates of another kind, so {$gt: 5} never matches a string; one
        // candidate in range is enough.
        if (!sameKind(c, arg))
          continue;
        int r = compareTo(c, arg);
        if (op.equals("$gt") ? r > 0 : op.equals("$gte") ? r >= 0 : op.equals("$lt") ? r < 0 : r <= 0)
          return true;
      }
      return false;
    case "$in":
      // $in is true when any listed value passes $eq, $nin is its negation, and $all needs every
      // listed value to pass $eq.
      return arg.asArray().stream().anyMatch(a -> op(raw, "$eq", a));
    case "$nin":
      return !op(raw, "$in", arg);
    case "$all":
      return arg.asArray().stream().allMatch(a -> op(raw, "$eq", a));
    case "$exists":
      // The truth of the argument is compared with whether anything was selected: {$exists: 0} and
      // {$exists: false} both ask for absence, and a string argument counts as false.
      return (arg.isBoolean() ? arg.asBoolean().getValue() : arg.isNumber() && arg.asNumber().intValue() != 0)
        == !raw.isEmpty();
    case "$size":
      // Only the selected values themselves are tested, not their elements, and only array values
      // can match.
      return raw.stream().anyMatch(v -> v.isArray() && arg.isNumber() && v.asArray().size() == arg.asNumber().intValue());
    case "$not":
      return !cond(raw, arg);
    case "$regex":
      org.bson.BsonRegularExpression re = arg.asRegularExpression();
      String opts = re.getOptions();
      // Only the option letters i, m and s take effect. find() searches anywhere in the string, so
      // a whole-string match needs anchors.
      Pattern p = Pattern.compile(re.getPattern(), (opts.contains("i") ? Pattern.CASE_INSENSITIVE : 0)
                                  | (opts.contains("m") ? Pattern.MULTILINE : 0) | (opts.contains("s") ? Pattern.DOTALL : 0));
      return cands.stream().anyMatch(c -> c.isString() && p.matcher(c.asString().getValue()).find());
    case "$elemMatch":
      // Each element of an array value runs through the full matcher with no ref, so an operator
      // document like {$gt: 3} applies to the element itself.
      return raw.stream().anyMatch(v -> v.isArray() && v.asArray().stream().anyMatch(e -> match(e, arg, null)));
    case "$type":
      // One type or an array of types is accepted, each given as a number (truncated to int) or an
      // alias. A candidate matches when its type maps to the same QBE name, so {$type: "long"}
      // also matches an int32.
      List<BsonValue> types = arg.isArray() ? arg.asArray() : List.of(arg);
      return cands.stream().anyMatch(c -> types.stream().anyMatch(t -> {
        BsonString want = BsonToOsonType.get(t.isNumber() ? new BsonInt32(t.asNumber().intValue()) : t);
        BsonString have = getOsonType(c.getBsonType().getValue());
        return want != null && have != null && (want.equals(have)
          || (want.getValue().equals("number") && c.isNumber()));
      }));
    default:
      // Any other operator, such as $mod, throws IllegalArgumentException up through match.
      throw new IllegalArgumentException("unsupported operator " + op);
    }
  }

  /** Values compare in queries only within their kind (numbers with numbers...). */
  private static boolean sameKind(BsonValue a, BsonValue b)
  {
    return typeRank(a) == typeRank(b);
  }
}
