/*
 * Stand-in for oracle.soda.rdbms.impl.CollectionAggregationImpl: counts and distinct values over the
 * documents of a collection that match a filter.
 */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.json.common.DistinctValue;
import oracle.json.parser.QueryException;
import oracle.json.util.Pair;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

public class CollectionAggregationImpl {

    private final OracleCollectionImpl coll;

    public CollectionAggregationImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    private List<OracleJsonValue> matching(OracleDocument filter) throws OracleException {
        OracleOperationBuilderImpl b = (OracleOperationBuilderImpl) coll.find();
        if (filter != null) {
            b.filter(filter);
        }
        return b.trees();
    }

    /** The number of matching documents and the bytes of their content. */
    public Pair<Long, Long> summarize(OracleDocument filter) throws OracleException {
        long size = 0;
        List<OracleJsonValue> docs = matching(filter);
        for (OracleJsonValue d : docs) {
            size += OracleJsonTree.encode(d).length;
        }
        return new Pair<>((long) docs.size(), size);
    }

    /** The distinct values at the path (array elements one by one). */
    public List<DistinctValue> distinct(String path, OracleDocument filter) throws OracleException {
        Set<String> seen = new LinkedHashSet<>();
        try {
            for (OracleJsonValue d : matching(filter)) {
                for (OracleJsonValue v : Qbe.select(d, path)) {
                    List<OracleJsonValue> items = v.getOracleJsonType() == OracleJsonValue.OracleJsonType.ARRAY
                            ? v.asJsonArray() : List.of(v);
                    items.forEach(item -> seen.add(item.toString()));
                }
            }
        } catch (QueryException e) {
            throw new OracleException(e.getMessage(), OracleOperationBuilderImpl.ORA_INVALID_QBE);
        }
        List<DistinctValue> values = new ArrayList<>();
        seen.forEach(text -> values.add(new DistinctValue(text)));
        return values;
    }
}
