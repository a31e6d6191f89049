/*
 * Part of the SODA stand-in (oracle.soda.rdbms.impl): evaluates query-by-example filters, $orderby, projections
 * and JSON merge patches (RFC 7386) on JSON trees in Java. Filter values written as MongoDB extended JSON
 * ({"$oid": ...}, {"$date": ...}, {"$numberDecimal": ...}, {"$numberLong": ...}, {"$binary": ...}) stand for the
 * typed scalar they name.
 */
package oracle.soda.rdbms.impl;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonValue.OracleJsonType;

final class Qbe {

    private Qbe() {
    }

    // ------------------------------------------------------------ typed filter values

    /** The filter with its extended-JSON values replaced by typed scalars. */
    static OracleJsonValue typed(OracleJsonValue v) {
        if (v.getOracleJsonType() == OracleJsonType.ARRAY) {
            OracleJsonTree.Arr a = new OracleJsonTree.Arr();
            v.asJsonArray().forEach(x -> a.add(typed(x)));
            return a;
        }
        if (v.getOracleJsonType() != OracleJsonType.OBJECT) {
            return v;
        }
        OracleJsonObject o = v.asJsonObject();
        if (o.size() == 1) {
            String k = o.keySet().iterator().next();
            OracleJsonValue x = o.get(k);
            switch (k) {
            case "$oid":
                return OracleJsonTree.binary(ByteArray.hexToRaw(str(x)), true);
            case "$numberDecimal":
                return OracleJsonTree.number(new BigDecimal(str(x)));
            case "$numberLong":
                return OracleJsonTree.number(Long.valueOf(str(x)));
            case "$numberDouble":
                return OracleJsonTree.number(Double.valueOf(str(x)));
            case "$date":
                Instant t = x.getOracleJsonType() == OracleJsonType.STRING ? Instant.parse(str(x))
                        : Instant.ofEpochMilli(((OracleJsonTree.Scalar) typed(x)).longValue());
                return OracleJsonTree.timestamp(OffsetDateTime.ofInstant(t, ZoneOffset.UTC));
            case "$binary":
                if (x.getOracleJsonType() == OracleJsonType.OBJECT) {
                    int sub = Integer.parseInt(str(x.asJsonObject().get("subType")), 16);
                    return OracleJsonTree.binary(Base64.getDecoder().decode(str(x.asJsonObject().get("base64"))),
                            sub == 3 || sub == 4);
                }
                break;
            default:
            }
        }
        OracleJsonTree.Obj r = new OracleJsonTree.Obj();
        o.forEach((k, x) -> r.put(k, typed(x)));
        return r;
    }

    private static String str(OracleJsonValue v) {
        return ((OracleJsonTree.Scalar) v).getString();
    }

    // ------------------------------------------------------------ paths

    /** A step: a field name, an array index, or "*" for every element. */
    private static final class Step {
        final String name;
        final int index;

        Step(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    static List<Step> steps(String path) throws QueryException {
        ArrayList<Step> steps = new ArrayList<>();
        int i = 0;
        int n = path.length();
        while (i < n) {
            char c = path.charAt(i);
            if (c == '.') {
                i++;
            } else if (c == '`') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n; i++) {
                    if (path.charAt(i) == '`') {
                        if (i + 1 < n && path.charAt(i + 1) == '`') {
                            sb.append('`');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(path.charAt(i));
                    }
                }
                if (i >= n) {
                    throw new QueryException("unterminated quoted step in path " + path);
                }
                i++;
                steps.add(new Step(sb.toString(), -1));
            } else if (c == '[') {
                int end = path.indexOf(']', i);
                if (end < 0) {
                    throw new QueryException("bad array step in path " + path);
                }
                String idx = path.substring(i + 1, end).trim();
                try {
                    steps.add(idx.equals("*") ? new Step(null, -1) : new Step(null, Integer.parseInt(idx)));
                } catch (NumberFormatException e) {
                    throw new QueryException("bad array step in path " + path);
                }
                i = end + 1;
            } else {
                int j = i;
                while (j < n && path.charAt(j) != '.' && path.charAt(j) != '[') {
                    j++;
                }
                steps.add(new Step(path.substring(i, j), -1));
                i = j;
            }
        }
        return steps;
    }

    /** The values at the path; arrays met on the way are looked into. */
    static List<OracleJsonValue> select(OracleJsonValue doc, String path) throws QueryException {
        List<OracleJsonValue> cur = new ArrayList<>(List.of(doc));
        for (Step s : steps(path)) {
            List<OracleJsonValue> next = new ArrayList<>();
            for (OracleJsonValue v : cur) {
                step(v, s, next, true);
            }
            cur = next;
        }
        return cur;
    }

    private static void step(OracleJsonValue v, Step s, List<OracleJsonValue> out, boolean intoArrays) {
        OracleJsonType t = v.getOracleJsonType();
        if (s.name == null) {
            if (t == OracleJsonType.ARRAY) {
                List<OracleJsonValue> a = v.asJsonArray();
                if (s.index < 0) {
                    out.addAll(a);
                } else if (s.index < a.size()) {
                    out.add(a.get(s.index));
                }
            } else if (t == OracleJsonType.OBJECT && s.index >= 0 && v.asJsonObject().containsKey("" + s.index)) {
                out.add(v.asJsonObject().get("" + s.index));
            }
        } else if (t == OracleJsonType.OBJECT) {
            if (s.name.equals("*")) {
                out.addAll(v.asJsonObject().values());
            } else if (v.asJsonObject().containsKey(s.name)) {
                out.add(v.asJsonObject().get(s.name));
            }
        } else if (t == OracleJsonType.ARRAY && intoArrays) {
            for (OracleJsonValue e : v.asJsonArray()) {
                step(e, s, out, false);
            }
        }
    }

    /** The values and, for arrays, their elements. */
    private static List<OracleJsonValue> candidates(List<OracleJsonValue> raw) {
        List<OracleJsonValue> c = new ArrayList<>(raw);
        for (OracleJsonValue v : raw) {
            if (v.getOracleJsonType() == OracleJsonType.ARRAY) {
                c.addAll(v.asJsonArray());
            }
        }
        return c;
    }

    // ------------------------------------------------------------ filters

    /** True when the document (with its key) satisfies the filter. */
    static boolean matches(OracleJsonValue doc, String key, OracleJsonObject filter) throws QueryException {
        for (Map.Entry<String, OracleJsonValue> e : filter.entrySet()) {
            OracleJsonValue arg = e.getValue();
            switch (e.getKey()) {
            case "$and":
            case "$or":
            case "$nor":
                if (arg.getOracleJsonType() != OracleJsonType.ARRAY) {
                    throw new QueryException(e.getKey() + " needs an array");
                }
                int hits = 0;
                for (OracleJsonValue f : arg.asJsonArray()) {
                    if (f.getOracleJsonType() != OracleJsonType.OBJECT) {
                        throw new QueryException(e.getKey() + " needs an array of objects");
                    }
                    hits += matches(doc, key, f.asJsonObject()) ? 1 : 0;
                }
                int size = arg.asJsonArray().size();
                boolean ok = e.getKey().equals("$and") ? hits == size : e.getKey().equals("$or") ? hits > 0 : hits == 0;
                if (!ok) {
                    return false;
                }
                break;
            case "$id":
                List<OracleJsonValue> ids = arg.getOracleJsonType() == OracleJsonType.ARRAY ? arg.asJsonArray()
                        : List.of(arg);
                if (ids.stream().noneMatch(id -> keyString(id).equals(key))) {
                    return false;
                }
                break;
            default:
                List<OracleJsonValue> raw = select(doc, e.getKey());
                if (!condition(raw, arg)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The document key a filter value stands for. */
    static String keyString(OracleJsonValue v) {
        return v.getOracleJsonType() == OracleJsonType.BINARY ? ByteArray.rawToLowerHex(v.asJsonBinary().getBytes())
                : str(v);
    }

    private static boolean isOperators(OracleJsonValue v) {
        return v.getOracleJsonType() == OracleJsonType.OBJECT && !v.asJsonObject().isEmpty()
                && v.asJsonObject().keySet().iterator().next().startsWith("$");
    }

    private static boolean condition(List<OracleJsonValue> raw, OracleJsonValue spec) throws QueryException {
        if (spec.getOracleJsonType() == OracleJsonType.OBJECT && !spec.asJsonObject().isEmpty() && !isOperators(spec)) {
            // a nested filter: one value (or array element) satisfies all of it
            for (OracleJsonValue v : candidates(raw)) {
                if (matches(v, null, spec.asJsonObject())) {
                    return true;
                }
            }
            return false;
        }
        if (!isOperators(spec)) {
            return operator(raw, "$eq", spec);
        }
        for (Map.Entry<String, OracleJsonValue> op : spec.asJsonObject().entrySet()) {
            if (!operator(raw, op.getKey(), op.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean operator(List<OracleJsonValue> raw, String op, OracleJsonValue arg) throws QueryException {
        List<OracleJsonValue> cands = candidates(raw);
        switch (op) {
        case "$eq":
            return cands.stream().anyMatch(c -> equal(c, arg));
        case "$ne":
            return cands.stream().noneMatch(c -> equal(c, arg));
        case "$gt":
        case "$gte":
        case "$lt":
        case "$lte":
            for (OracleJsonValue c : cands) {
                Integer cmp = compare(c, arg);
                if (cmp != null && (op.equals("$gt") ? cmp > 0 : op.equals("$gte") ? cmp >= 0
                        : op.equals("$lt") ? cmp < 0 : cmp <= 0)) {
                    return true;
                }
            }
            return false;
        case "$in":
        case "$nin":
            boolean in = false;
            for (OracleJsonValue a : array(op, arg)) {
                in |= cands.stream().anyMatch(c -> equal(c, a)) || (a.getOracleJsonType() == OracleJsonType.NULL && raw.isEmpty());
            }
            return op.equals("$in") == in;
        case "$all":
            for (OracleJsonValue a : array(op, arg)) {
                if (cands.stream().noneMatch(c -> equal(c, a))) {
                    return false;
                }
            }
            return true;
        case "$exists":
            return truth(arg) == !raw.isEmpty();
        case "$size":
            for (OracleJsonValue v : raw) {
                if (v.getOracleJsonType() == OracleJsonType.ARRAY
                        && condition(List.of(OracleJsonTree.number(v.asJsonArray().size())), arg)) {
                    return true;
                }
            }
            return false;
        case "$not":
            return !condition(raw, arg);
        case "$likeRegex":
            Pattern p;
            try {
                p = Pattern.compile(str(arg));
            } catch (PatternSyntaxException e) {
                throw new QueryException("invalid regular expression " + str(arg));
            }
            return cands.stream().anyMatch(c -> c.getOracleJsonType() == OracleJsonType.STRING
                    && p.matcher(str(c)).find());
        case "$type":
            List<OracleJsonValue> types = arg.getOracleJsonType() == OracleJsonType.ARRAY ? arg.asJsonArray() : List.of(arg);
            return cands.stream().anyMatch(c -> types.stream().anyMatch(t -> typeMatches(c, str(t))));
        // This stub runs $contains as plain whole-word matching over the strings found at the
        // path, and needs no index. In SODA, $contains is a full-text search that requires a JSON
        // search index on the collection.
        case "$contains":
            return contains(cands, str(arg));
        case "$lower":
        case "$timestamp":
        case "$date":
            List<OracleJsonValue> mapped = new ArrayList<>();
            for (OracleJsonValue c : cands) {
                OracleJsonValue m = itemMethod(op, c);
                if (m != null) {
                    mapped.add(m);
                }
            }
            return condition(mapped, arg);
        default:
            throw new QueryException("operator " + op + " is not supported");
        }
    }

    private static List<OracleJsonValue> array(String op, OracleJsonValue arg) throws QueryException {
        if (arg.getOracleJsonType() != OracleJsonType.ARRAY) {
            throw new QueryException(op + " needs an array");
        }
        return arg.asJsonArray();
    }

    private static boolean truth(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case TRUE:
            return true;
        case DECIMAL:
        case DOUBLE:
        case FLOAT:
            return v.asJsonNumber().doubleValue() != 0;
        default:
            return false;
        }
    }

    /** The type names of $type; "number" is any number. */
    static String typeName(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case DECIMAL:
            return "number";
        case TRUE:
        case FALSE:
            return "boolean";
        case TIMESTAMPTZ:
            return "timestamp";
        default:
            return v.getOracleJsonType().name().toLowerCase(Locale.ROOT);
        }
    }

    private static boolean typeMatches(OracleJsonValue v, String name) {
        return typeName(v).equals(name) || (name.equals("number") && typeName(v).equals("double"));
    }

    private static OracleJsonValue itemMethod(String method, OracleJsonValue v) {
        OracleJsonType t = v.getOracleJsonType();
        switch (method) {
        case "$lower":
            return t == OracleJsonType.STRING ? OracleJsonTree.string(str(v).toLowerCase(Locale.ROOT)) : null;
        default: // $timestamp, $date
            Instant i = instant(v);
            if (i == null && t == OracleJsonType.STRING) {
                try {
                    i = OffsetDateTime.parse(str(v)).toInstant();
                } catch (RuntimeException e) {
                    return null;
                }
            }
            return i == null ? null : OracleJsonTree.timestamp(OffsetDateTime.ofInstant(i, ZoneOffset.UTC));
        }
    }

    /** Text search: terms joined by | (any), & (all), with ! (not); matched against every string of the values. */
    private static boolean contains(List<OracleJsonValue> values, String expr) {
        StringBuilder text = new StringBuilder();
        for (OracleJsonValue v : values) {
            strings(v, text);
        }
        String all = text.toString().toLowerCase(Locale.ROOT);
        for (String conj : expr.split("&")) {
            conj = conj.replaceAll("[()]", "").trim();
            boolean not = conj.startsWith("!");
            boolean any = false;
            for (String term : (not ? conj.substring(1) : conj).split("\\|")) {
                term = term.replaceAll("[{}]", "").trim().toLowerCase(Locale.ROOT);
                any |= !term.isEmpty() && all.matches("(?s).*\\b" + Pattern.quote(term) + "\\b.*");
            }
            if (any == not) {
                return false;
            }
        }
        return true;
    }

    private static void strings(OracleJsonValue v, StringBuilder out) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            v.asJsonObject().values().forEach(x -> strings(x, out));
            break;
        case ARRAY:
            v.asJsonArray().forEach(x -> strings(x, out));
            break;
        case STRING:
            out.append(str(v)).append('\n');
            break;
        default:
        }
    }

    // ------------------------------------------------------------ comparison

    private static BigDecimal number(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case DECIMAL:
        case DOUBLE:
        case FLOAT:
            double d = v.asJsonNumber().doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : v.asJsonNumber().bigDecimalValue();
        default:
            return null;
        }
    }

    private static Instant instant(OracleJsonValue v) {
        Object o = v instanceof OracleJsonTree.Scalar ? ((OracleJsonTree.Scalar) v).getJavaValue() : null;
        return o instanceof OffsetDateTime ? ((OffsetDateTime) o).toInstant()
                : o instanceof LocalDateTime ? ((LocalDateTime) o).toInstant(ZoneOffset.UTC) : null;
    }

    /** Order of values of the same kind; null when they are not comparable. */
    static Integer compare(OracleJsonValue a, OracleJsonValue b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        Instant i = instant(a);
        Instant j = instant(b);
        if (i != null && j != null) {
            return i.compareTo(j);
        }
        OracleJsonType s = a.getOracleJsonType();
        OracleJsonType t = b.getOracleJsonType();
        if (s == OracleJsonType.STRING && t == OracleJsonType.STRING) {
            return str(a).compareTo(str(b));
        }
        if (s == OracleJsonType.BINARY && t == OracleJsonType.BINARY) {
            return Arrays.compareUnsigned(a.asJsonBinary().getBytes(), b.asJsonBinary().getBytes());
        }
        boolean ab = s == OracleJsonType.TRUE || s == OracleJsonType.FALSE;
        boolean bb = t == OracleJsonType.TRUE || t == OracleJsonType.FALSE;
        if (ab && bb) {
            return Boolean.compare(s == OracleJsonType.TRUE, t == OracleJsonType.TRUE);
        }
        if (s == OracleJsonType.NULL && t == OracleJsonType.NULL) {
            return 0;
        }
        return null;
    }

    static boolean equal(OracleJsonValue a, OracleJsonValue b) {
        OracleJsonType s = a.getOracleJsonType();
        OracleJsonType t = b.getOracleJsonType();
        if (s == OracleJsonType.OBJECT && t == OracleJsonType.OBJECT) {
            OracleJsonObject x = a.asJsonObject();
            OracleJsonObject y = b.asJsonObject();
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            return x.keySet().stream().allMatch(k -> equal(x.get(k), y.get(k)));
        }
        if (s == OracleJsonType.ARRAY && t == OracleJsonType.ARRAY) {
            List<OracleJsonValue> x = a.asJsonArray();
            List<OracleJsonValue> y = b.asJsonArray();
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!equal(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** Sorts by the $orderby fields ({path, order asc|desc}); missing values first. */
    static Comparator<OracleJsonValue> orderBy(OracleJsonObject orderby) throws QueryException {
        Comparator<OracleJsonValue> cmp = (a, b) -> 0;
        OracleJsonValue fields = orderby.get("$fields");
        if (fields == null || fields.getOracleJsonType() != OracleJsonType.ARRAY) {
            throw new QueryException("$orderby needs $fields");
        }
        for (OracleJsonValue f : fields.asJsonArray()) {
            // Each field's order is read from "path" and "order" only. The "datatype" and
            // "maxLength" entries are ignored, so values are compared as they are stored. SODA
            // uses those entries to convert the sort values before comparing them.
            String path = str(f.asJsonObject().get("path"));
            OracleJsonValue order = f.asJsonObject().get("order");
            boolean desc = order != null && str(order).equalsIgnoreCase("desc");
            steps(path);
            Comparator<OracleJsonValue> one = (a, b) -> rank(sortKey(a, path), sortKey(b, path));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    private static OracleJsonValue sortKey(OracleJsonValue doc, String path) {
        try {
            List<OracleJsonValue> v = select(doc, path);
            return v.isEmpty() ? null : v.get(0);
        } catch (QueryException e) {
            return null;
        }
    }

    private static int rank(OracleJsonValue a, OracleJsonValue b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        Integer c = compare(a, b);
        return c != null ? c : Integer.compare(typeRank(a), typeRank(b));
    }

    private static int typeRank(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case NULL:
            return 0;
        case DECIMAL:
        case DOUBLE:
        case FLOAT:
            return 1;
        case STRING:
            return 2;
        case OBJECT:
            return 3;
        case ARRAY:
            return 4;
        case BINARY:
            return 5;
        case TRUE:
        case FALSE:
            return 6;
        default:
            return 7;
        }
    }

    // ------------------------------------------------------------ merge patch, projection

    /** RFC 7386: the target with the patch applied. */
    static OracleJsonValue mergePatch(OracleJsonValue target, OracleJsonValue patch) {
        if (patch.getOracleJsonType() != OracleJsonType.OBJECT) {
            return patch;
        }
        OracleJsonObject t = target != null && target.getOracleJsonType() == OracleJsonType.OBJECT
                ? target.asJsonObject() : new OracleJsonTree.Obj();
        for (Map.Entry<String, OracleJsonValue> e : patch.asJsonObject().entrySet()) {
            if (e.getValue().getOracleJsonType() == OracleJsonType.NULL) {
                t.remove(e.getKey());
            } else {
                t.put(e.getKey(), mergePatch(t.get(e.getKey()), e.getValue()));
            }
        }
        return t;
    }

    /** Keeps (spec values true/1) or drops (false/0) the fields at the spec's paths. */
    static OracleJsonValue project(OracleJsonValue doc, OracleJsonObject spec) throws QueryException {
        boolean include = spec.entrySet().stream().anyMatch(e -> !e.getKey().equals("_id") && truth(e.getValue()));
        if (!include) {
            for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
                if (!truth(e.getValue())) {
                    remove(doc, steps(e.getKey()), 0);
                }
            }
            return doc;
        }
        OracleJsonTree.Obj out = new OracleJsonTree.Obj();
        OracleJsonValue id = doc.asJsonObject().get("_id");
        if (id != null && (!spec.containsKey("_id") || truth(spec.get("_id")))) {
            out.put("_id", id);
        }
        for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
            if (truth(e.getValue())) {
                copy(doc, out, steps(e.getKey()), 0);
            }
        }
        return out;
    }

    private static void copy(OracleJsonValue from, OracleJsonObject to, List<Step> steps, int i) {
        Step s = steps.get(i);
        if (s.name == null || from.getOracleJsonType() != OracleJsonType.OBJECT || !from.asJsonObject().containsKey(s.name)) {
            return;
        }
        OracleJsonValue v = from.asJsonObject().get(s.name);
        if (i == steps.size() - 1) {
            to.put(s.name, v);
        } else if (v.getOracleJsonType() == OracleJsonType.OBJECT) {
            OracleJsonValue sub = to.get(s.name);
            if (sub == null) {
                sub = new OracleJsonTree.Obj();
                to.put(s.name, sub);
            }
            copy(v, sub.asJsonObject(), steps, i + 1);
        }
    }

    private static void remove(OracleJsonValue from, List<Step> steps, int i) {
        Step s = steps.get(i);
        if (s.name == null || from.getOracleJsonType() != OracleJsonType.OBJECT) {
            return;
        }
        if (i == steps.size() - 1) {
            from.asJsonObject().remove(s.name);
        } else if (from.asJsonObject().containsKey(s.name)) {
            remove(from.asJsonObject().get(s.name), steps, i + 1);
        }
    }
}
