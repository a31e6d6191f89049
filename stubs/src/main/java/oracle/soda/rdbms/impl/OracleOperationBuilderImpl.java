/*
 * Stand-in for oracle.soda.rdbms.impl.OracleOperationBuilderImpl: reads the rows of the collection's table
 * (by key when keys are given, locked FOR UPDATE on request) and evaluates the QBE filter, $orderby, start key,
 * skip, limit and projection in Java (see Qbe); writes go back by key.
 */
package oracle.soda.rdbms.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.json.parser.QueryException;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

public class OracleOperationBuilderImpl implements OracleOperationBuilder {

    static final int ORA_INVALID_QBE = 40442;

    private final OracleCollectionImpl coll;
    private Set<String> keys;
    private OracleJsonObject filter;
    private Comparator<OracleJsonValue> orderBy;
    private long skip;
    private int limit = -1;
    private String startKey;
    private boolean startAscending;
    private boolean startInclusive;
    private boolean descending;
    private boolean headerOnly;
    private boolean lock;
    private String hint;
    private OracleJsonObject projection;

    OracleOperationBuilderImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    /** A matching document: its key and content tree. */
    private static final class Row {
        final String key;
        final OracleJsonValue tree;

        Row(String key, OracleJsonValue tree) {
            this.key = key;
            this.tree = tree;
        }
    }

    @Override
    public OracleOperationBuilder key(String key) {
        keys = Collections.singleton(key);
        return this;
    }

    @Override
    public OracleOperationBuilder keys(Set<String> keys) {
        this.keys = new LinkedHashSet<>(keys);
        return this;
    }

    /** The filter, or {"$query": filter, "$orderby": {...}}. */
    @Override
    public OracleOperationBuilder filter(OracleDocument doc) throws OracleException {
        OracleJsonValue tree = Qbe.typed(((OracleDocumentImpl) doc).tree());
        if (tree.getOracleJsonType() != OracleJsonValue.OracleJsonType.OBJECT) {
            throw new OracleException("the filter is not a JSON object", ORA_INVALID_QBE);
        }
        filter = tree.asJsonObject();
        try {
            if (filter.containsKey("$orderby")) {
                orderBy = Qbe.orderBy(filter.get("$orderby").asJsonObject());
                OracleJsonValue q = filter.get("$query");
                filter = q == null ? new OracleJsonTree.Obj() : q.asJsonObject();
            } else if (filter.containsKey("$query")) {
                filter = filter.get("$query").asJsonObject();
            }
        } catch (QueryException e) {
            throw invalid(e);
        }
        return this;
    }

    private static OracleException invalid(QueryException e) {
        OracleException oe = new OracleException(e.getMessage(), ORA_INVALID_QBE);
        oe.initCause(e);
        return oe;
    }

    @Override
    public OracleOperationBuilder skip(long skip) {
        this.skip = skip;
        return this;
    }

    @Override
    public OracleOperationBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive) {
        startKey = key;
        startAscending = ascending == null || ascending;
        startInclusive = inclusive != null && inclusive;
        descending = !startAscending;
        return this;
    }

    @Override
    public OracleOperationBuilder headerOnly() {
        headerOnly = true;
        return this;
    }

    /** Hints name indexes of a real database; the stand-in reads every row anyway. */
    @Override
    public OracleOperationBuilder hint(String hint) {
        this.hint = hint;
        return this;
    }

    @Override
    public OracleOperationBuilder lock() {
        lock = true;
        return this;
    }

    public OracleOperationBuilder keyOrder(Boolean ascending) {
        descending = ascending != null && !ascending;
        return this;
    }

    /** Keeps only the paths of the projection specification. */
    public OracleOperationBuilder project(OracleDocument spec, boolean a, boolean b, boolean c, boolean d) {
        projection = ((OracleDocumentImpl) spec).tree().asJsonObject();
        return this;
    }

    private String select() {
        StringBuilder sql = new StringBuilder("select ").append(coll.keyColumn).append(", ")
                .append(coll.contentColumn).append(" from ").append(coll.table);
        if (keys != null) {
            sql.append(" where ").append(coll.keyColumn).append(" in (")
                    .append(String.join(", ", Collections.nCopies(keys.size(), "?"))).append(')');
        }
        sql.append(" order by ").append(coll.keyColumn).append(descending ? " desc" : "");
        return lock ? sql.append(" for update").toString() : sql.toString();
    }

    /** The matching rows, ordered, after skip and limit. */
    private List<Row> rows() throws OracleException {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = coll.db.connection().prepareStatement(select())) {
            int i = 1;
            for (String k : keys == null ? Collections.<String>emptySet() : keys) {
                ps.setString(i++, k);
            }
            coll.db.run(ps, p -> {
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        String key = rs.getString(1);
                        if (startKey != null) {
                            int c = key.compareTo(startKey);
                            if (startAscending ? c < 0 || (c == 0 && !startInclusive) : c > 0 || (c == 0 && !startInclusive)) {
                                continue;
                            }
                        }
                        OracleJsonValue tree = coll.document(key, rs.getBytes(2)).tree();
                        if (filter == null || Qbe.matches(tree, key, filter)) {
                            rows.add(new Row(key, tree));
                        }
                    }
                } catch (QueryException e) {
                    throw new SQLException(e.getMessage(), e);
                }
                return null;
            });
        } catch (SQLException e) {
            if (e.getCause() instanceof QueryException) {
                throw invalid((QueryException) e.getCause());
            }
            throw OracleCollectionImpl.error(e);
        }
        if (orderBy != null) {
            rows.sort((x, y) -> orderBy.compare(x.tree, y.tree));
        }
        int from = (int) Math.min(rows.size(), skip);
        int to = limit < 0 ? rows.size() : (int) Math.min(rows.size(), (long) from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private OracleDocument document(Row r) throws OracleException {
        if (headerOnly) {
            return coll.document(r.key, null);
        }
        OracleJsonValue tree = r.tree;
        if (projection != null) {
            try {
                tree = Qbe.project(tree, projection);
            } catch (QueryException e) {
                throw invalid(e);
            }
        }
        return coll.document(r.key, content(tree));
    }

    private byte[] content(OracleJsonValue tree) {
        return coll.binary() ? OracleJsonTree.encode(tree)
                : tree.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public OracleCursor getCursor() throws OracleException {
        List<OracleDocument> docs = new ArrayList<>();
        for (Row r : rows()) {
            docs.add(document(r));
        }
        return new OracleCursorImpl(docs);
    }

    @Override
    public OracleDocument getOne() throws OracleException {
        List<Row> rows = rows();
        return rows.isEmpty() ? null : document(rows.get(0));
    }

    @Override
    public long count() throws OracleException {
        return rows().size();
    }

    @Override
    public int remove() throws OracleException {
        int n = 0;
        for (Row r : rows()) {
            n += coll.delete(r.key) ? 1 : 0;
        }
        return n;
    }

    @Override
    public OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException {
        List<Row> rows = rows();
        if (rows.isEmpty() || !coll.replace(rows.get(0).key, coll.stored(doc))) {
            return null;
        }
        return coll.document(rows.get(0).key, null);
    }

    @Override
    public boolean mergeOne(OracleDocument patch) throws OracleException {
        return mergeOneAndGet(patch) != null;
    }

    /** Applies the JSON merge patch to the first matching document; returns its header, null when none. */
    public OracleDocument mergeOneAndGet(OracleDocument patch) throws OracleException {
        limit = 1;
        List<Row> rows = rows();
        if (rows.isEmpty()) {
            return null;
        }
        Row r = rows.get(0);
        coll.replace(r.key, content(Qbe.mergePatch(r.tree, ((OracleDocumentImpl) patch).tree())));
        return coll.document(r.key, null);
    }

    /** Applies the JSON merge patch to every matching document. */
    public WriteResult merge(OracleDocument patch) throws OracleException {
        OracleJsonValue p = ((OracleDocumentImpl) patch).tree();
        long done = 0;
        List<Row> rows = rows();
        for (Row r : rows) {
            done += coll.replace(r.key, content(Qbe.mergePatch(r.tree, p))) ? 1 : 0;
        }
        return new WriteResult(done, rows.size());
    }

    /** The plan: the SQL the stand-in runs and what it evaluates in Java, as JSON text. */
    public String explainPlan(String level, String format) {
        OracleJsonTree.Obj plan = new OracleJsonTree.Obj();
        plan.put("sql", select());
        plan.put("filter", filter == null ? OracleJsonTree.NULL : filter);
        plan.put("orderBy", OracleJsonTree.bool(orderBy != null));
        plan.put("skip", OracleJsonTree.number(skip));
        plan.put("limit", OracleJsonTree.number(limit));
        if (hint != null) {
            plan.put("hint", hint);
        }
        return plan.toString();
    }

    /** The trees of the matching documents (for aggregation). */
    List<OracleJsonValue> trees() throws OracleException {
        List<OracleJsonValue> trees = new ArrayList<>();
        for (Row r : rows()) {
            trees.add(r.tree);
        }
        return trees;
    }

}
