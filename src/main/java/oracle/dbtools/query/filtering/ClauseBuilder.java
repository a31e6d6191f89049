/*
 * Turns a JSON filter into SQL that wraps a given query. build parses the filter, then one Clause
 * walks it. conditions sends $and and $or lists to group, which recurses back into conditions, and
 * sends plain keys to column and operator. Every value passes through bind, which records it in
 * the Clause's map under the next name. orderBy adds the ordering last. The text and the map
 * become a FilteredSQLQuery, and when a JSON column is named, keys become json_value paths into
 * its documents.
 */
package oracle.dbtools.query.filtering;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParsingException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.RestServicesMessages;

/**
 * Applies a filter object (the {@code q} parameter) to a query. The filter is JSON:
 * {@code {"col": value}} (equality), {@code {"col": {"$op": value, ...}}} with the operators {@code $eq $ne $lt
 * $lte $gt $gte $like $instr $ninstr $null $notnull $between [a,b] $in [..] $nin [..]}, {@code "$and"} and
 * {@code "$or"} lists of filters, and {@code "$orderby": {"col": "asc"|"desc", ...}}. The query is wrapped as
 * {@code select * from (query) q$ where ... order by ...}; values become {@code :q$n} binds.
 */
@Provides
public class ClauseBuilder {
    /**
     * Both the alias of the wrapped query and the prefix of bind names, so columns read q$.x and
     * binds :q$1, :q$2 and so on.
     */
    private static final String ALIAS = "q$";

    /**
     * @throws FilterSyntaxException when the filter is not a valid filter object
     */
    public FilteredSQLQuery filterQuery(String sql, String jsonFilter) throws FilterSyntaxException {
        return build(sql, jsonFilter, null);
    }

    /**
     * Filters on the fields of the documents of a JSON column (Oracle {@code JSON_VALUE}).
     *
     * @throws FilterSyntaxException when the filter is not a valid filter object
     */
    public FilteredSQLQuery jsonFilterQuery(String sql, String jsonFilter, String qbeColumn) throws FilterSyntaxException {
        return build(sql, jsonFilter, qbeColumn);
    }

    private FilteredSQLQuery build(String sql, String jsonFilter, String jsonColumn) throws FilterSyntaxException {
        JsonObject filter;
        try (JsonReader reader = Json.createReader(new StringReader(jsonFilter))) {
            JsonValue value = reader.readValue();
            // Valid JSON that is not an object, such as [1], is rejected here; this exception is
            // not a JsonParsingException, so the catch below lets it pass.
            if (value.getValueType() != JsonValue.ValueType.OBJECT) {
                throw invalid("FILTER_NOT_AN_OBJECT", jsonFilter);
            }
            filter = value.asJsonObject();
        } catch (JsonParsingException e) {
            throw invalid("FILTER_NOT_JSON", e.getMessage());
        }
        // A new Clause per call makes bind numbering start at q$1 for each query.
        Clause clause = new Clause(jsonColumn);
        String where = clause.conditions(filter, " and ");
        // The original query stands on its own lines, so a trailing line comment in it cannot
        // swallow the closing parenthesis and alias.
        StringBuilder query = new StringBuilder("select * from (\n").append(sql).append("\n) ").append(ALIAS);
        // An empty filter, or one holding only $orderby, gives no conditions and so no where.
        if (!where.isEmpty()) {
            query.append(" where ").append(where);
        }
        if (filter.containsKey("$orderby")) {
            query.append(" order by ").append(clause.orderBy(filter.get("$orderby")));
        }
        return new FilteredSQLQuery(query.toString(), clause.values);
    }

    /** @return the exception with the message {@code id} of {@code RestServicesMessages.properties} */
    private static FilterSyntaxException invalid(String id, Object... args) {
        return new FilterSyntaxException(RestServicesMessages.from(id, args).toString());
    }

    /** The conditions and bind values of one filter. */
    private static final class Clause {
        /**
         * Null for plain column filtering; otherwise the JSON column whose document fields the
         * keys name.
         */
        private final String jsonColumn;
        /**
         * Keeps bind names in the order they were made, matching their numbers.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        Clause(String jsonColumn) {
            this.jsonColumn = jsonColumn;
        }

        /**
         * Both callers pass " and ", so all members of one filter object must hold.
         */
        String conditions(JsonObject filter, String joiner) throws FilterSyntaxException {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, JsonValue> member : filter.entrySet()) {
                String key = member.getKey();
                String condition;
                // Skipped at any level; only the top-level member becomes ordering, in build.
                if (key.equalsIgnoreCase("$orderby")) {
                    continue;
                } else if (key.equalsIgnoreCase("$and") || key.equalsIgnoreCase("$or")) {
                    condition = group(member.getValue(), key.equalsIgnoreCase("$and") ? " and " : " or ");
                } else if (key.startsWith("$")) {
                    // Operators such as $eq are valid only inside a column's object.
                    throw invalid("FILTER_UNKNOWN_OPERATOR", key);
                } else {
                    condition = column(key, member.getValue());
                }
                if (text.length() > 0) {
                    text.append(joiner);
                }
                text.append(condition);
            }
            return text.toString();
        }

        /**
         * With one bind already made, {"$or":[{"b":2},{"c":{"$gt":3}}]} gives ((q$.b = :q$2) or
         * (q$.c > :q$3)).
         */
        private String group(JsonValue list, String joiner) throws FilterSyntaxException {
            // An empty array is rejected, since the group would otherwise be written as ().
            if (list.getValueType() != JsonValue.ValueType.ARRAY || list.asJsonArray().isEmpty()) {
                throw invalid("FILTER_GROUP_NOT_A_LIST");
            }
            StringBuilder text = new StringBuilder("(");
            for (JsonValue item : list.asJsonArray()) {
                if (item.getValueType() != JsonValue.ValueType.OBJECT) {
                    throw invalid("FILTER_GROUP_NOT_A_LIST");
                }
                // The text starts with "(", so a length above 1 means an item is already written.
                if (text.length() > 1) {
                    text.append(joiner);
                }
                // Recursing into conditions lets groups nest to any depth, all sharing one bind
                // map.
                text.append('(').append(conditions(item.asJsonObject(), " and ")).append(')');
            }
            return text.append(')').toString();
        }

        private String column(String name, JsonValue condition) throws FilterSyntaxException {
            String column = column(name);
            // A scalar means equality: {"sal": 100} gives q$.sal = :q$1. An array here fails in
            // bind.
            if (condition.getValueType() != JsonValue.ValueType.OBJECT) {
                return column + " = " + bind(condition);
            }
            StringBuilder text = new StringBuilder();
            // Several operators on one column are joined with and: {"$gt":1,"$lt":9} gives q$.sal
            // > :q$1 and q$.sal < :q$2.
            for (Map.Entry<String, JsonValue> operator : condition.asJsonObject().entrySet()) {
                if (text.length() > 0) {
                    text.append(" and ");
                }
                text.append(operator(column, operator.getKey().toLowerCase(), operator.getValue()));
            }
            // An empty operator object such as {"sal": {}} leaves no text and is rejected.
            if (text.length() == 0) {
                throw invalid("FILTER_NO_CONDITION", name);
            }
            return text.toString();
        }

        private String operator(String column, String operator, JsonValue value) throws FilterSyntaxException {
            switch (operator) {
            case "$eq":
                return column + " = " + bind(value);
            case "$ne":
                return column + " <> " + bind(value);
            case "$lt":
                return column + " < " + bind(value);
            case "$lte":
                return column + " <= " + bind(value);
            case "$gt":
                return column + " > " + bind(value);
            case "$gte":
                return column + " >= " + bind(value);
            case "$like":
                return column + " like " + bind(value);
            // instr returns the position of the bound text in the column, or 0 when it is absent,
            // so > 0 tests that the text is there and = 0 tests that it is not.
            case "$instr":
                return "instr(" + column + ", " + bind(value) + ") > 0";
            case "$ninstr":
                return "instr(" + column + ", " + bind(value) + ") = 0";
            // The operand is not read for $null or $notnull, and nothing is bound.
            case "$null":
                return column + " is null";
            case "$notnull":
                return column + " is not null";
            case "$between":
                // The two values are bound in order, low then high.
                JsonArray range = array(operator, value);
                if (range.size() != 2) {
                    throw invalid("FILTER_BETWEEN_NOT_TWO");
                }
                return column + " between " + bind(range.get(0)) + " and " + bind(range.get(1));
            case "$in":
            case "$nin":
                StringBuilder list = new StringBuilder();
                // Each item gets its own bind: [1,2,3] gives in (:q$1, :q$2, :q$3) when nothing
                // was bound before.
                for (JsonValue item : array(operator, value)) {
                    list.append(list.length() == 0 ? "" : ", ").append(bind(item));
                }
                // An empty list is rejected, since in () is not valid SQL.
                if (list.length() == 0) {
                    throw invalid("FILTER_EMPTY_LIST", operator);
                }
                return column + (operator.equals("$in") ? " in (" : " not in (") + list + ")";
            default:
                throw invalid("FILTER_UNKNOWN_OPERATOR", operator);
            }
        }

        private static JsonArray array(String operator, JsonValue value) throws FilterSyntaxException {
            if (value.getValueType() != JsonValue.ValueType.ARRAY) {
                throw invalid("FILTER_NOT_A_LIST", operator);
            }
            return value.asJsonArray();
        }

        String orderBy(JsonValue order) throws FilterSyntaxException {
            if (order.getValueType() != JsonValue.ValueType.OBJECT || order.asJsonObject().isEmpty()) {
                throw invalid("FILTER_ORDERBY_NOT_AN_OBJECT");
            }
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, JsonValue> column : order.asJsonObject().entrySet()) {
                JsonValue direction = column.getValue();
                // Strings are lower-cased, so ASC works. A number gives desc when its int value is
                // negative, so -1 is desc and 0 or 2 is asc. Any other type gives "" and fails
                // below.
                String word = direction.getValueType() == JsonValue.ValueType.STRING
                        ? ((JsonString) direction).getString().toLowerCase()
                        : direction.getValueType() == JsonValue.ValueType.NUMBER
                                ? (((JsonNumber) direction).intValue() < 0 ? "desc" : "asc") : "";
                if (!word.equals("asc") && !word.equals("desc")) {
                    throw invalid("FILTER_ORDERBY_DIRECTION");
                }
                // {"ename":"asc","sal":-1} gives q$.ename asc, q$.sal desc.
                text.append(text.length() == 0 ? "" : ", ").append(column(column.getKey())).append(' ').append(word);
            }
            return text.toString();
        }

        /** A column of the query, or a field of the JSON column's documents. */
        private String column(String name) throws FilterSyntaxException {
            if (name.isEmpty()) {
                throw invalid("FILTER_EMPTY_COLUMN");
            }
            if (jsonColumn != null) {
                // Only dot-separated parts of letters, digits and underscores pass, since the name
                // is placed inside a quoted SQL string and no quote may end it.
                if (!name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
                    throw invalid("FILTER_NOT_A_FIELD", name);
                }
                // With JSON column DOC, address.city gives json_value(q$."DOC", '$.address.city');
                // the column name is always quoted.
                return "json_value(" + ALIAS + "." + quoted(jsonColumn) + ", '$." + name + "')";
            }
            // sal stays bare as q$.sal, while a name such as my col is quoted as q$."my col".
            return ALIAS + "." + (name.matches("[A-Za-z][A-Za-z0-9_$#]*") ? name : quoted(name));
        }

        private static String quoted(String name) {
            // Embedded double quotes are doubled, so a"b becomes "a""b".
            return '"' + name.replace("\"", "\"\"") + '"';
        }

        /**
         * JSON null is bound as Java null; arrays and objects are rejected.
         */
        private String bind(JsonValue value) throws FilterSyntaxException {
            Object java;
            switch (value.getValueType()) {
            case STRING:
                java = ((JsonString) value).getString();
                break;
            case NUMBER:
                java = ((JsonNumber) value).bigDecimalValue();
                break;
            case TRUE:
                java = Boolean.TRUE;
                break;
            case FALSE:
                java = Boolean.FALSE;
                break;
            case NULL:
                java = null;
                break;
            default:
                throw invalid("FILTER_NOT_A_VALUE", value);
            }
            // The map only grows, so size plus one is always a fresh name; the third bind is q$3.
            String name = ALIAS + (values.size() + 1);
            values.put(name, java);
            return ":" + name;
        }
    }
}
