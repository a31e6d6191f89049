/*
 * Checks that a JSON filter object becomes SQL that wraps the base query as subquery q$, adds a
 * where clause with numbered binds and an optional order by, and returns the bound values
 * alongside. One ClauseBuilder serves both filterQuery and jsonFilterQuery, and bad filters must
 * raise FilterSyntaxException.
 */
package oracle.dbtools.query.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * A filter object ({@code q}) applied to a handler's query.
 */
class ClauseBuilderTest {
    private final ClauseBuilder clauses = new ClauseBuilder();

    @Test
    void operatorsGroupsAndOrderBecomeBoundConditions() throws Exception {
        // The filter mixes an $or group, a bare value meaning equality, a column name that needs
        // quoting and an $orderby; the top-level keys are ANDed in the order given.
        FilteredSQLQuery q = clauses.filterQuery("select * from emp",
                "{\"$or\":[{\"sal\":{\"$between\":[1,2]}},{\"dept\":{\"$in\":[10,20]},\"mgr\":{\"$null\":null}}],"
                        + "\"ename\":\"X\",\"Odd Name\":{\"$ne\":true},\"$orderby\":{\"sal\":-1}}");
        // Binds are numbered as values appear: the between bounds take q$1 and q$2, the $in list
        // q$3 and q$4, $null takes none, so ename gets q$5 and $ne gets q$6; sal -1 yields desc.
        assertEquals("select * from (\nselect * from emp\n) q$ where ((q$.sal between :q$1 and :q$2) or "
                + "(q$.dept in (:q$3, :q$4) and q$.mgr is null)) and q$.ename = :q$5 and q$.\"Odd Name\" <> :q$6"
                + " order by q$.sal desc", q.query());
        Map<String, Object> values = new LinkedHashMap<>();
        // Numbers come back as BigDecimal and true stays a Boolean.
        Object[] expected = { BigDecimal.ONE, new BigDecimal(2), BigDecimal.TEN, new BigDecimal(20), "X", Boolean.TRUE };
        for (int i = 0; i < expected.length; i++) {
            values.put("q$" + (i + 1), expected[i]);
        }
        assertEquals(values, q.values());
        // A dotted key becomes a JSON path over the quoted column.
        assertEquals("select * from (\nselect doc from t\n) q$ where json_value(q$.\"DOC\", '$.a.b') >= :q$1",
                clauses.jsonFilterQuery("select doc from t", "{\"a.b\":{\"$gte\":3}}", "DOC").query());
    }

    @Test
    void malformedFiltersAreRejected() {
        // Each string breaks one rule: a non-object top level, truncated JSON, an unknown
        // operator, a one-value $between, an empty $or, a non-array $in, an empty operator object,
        // a direction word instead of a number, and an array for $eq.
        for (String bad : Arrays.asList("[1]", "{\"a\":", "{\"$nor\":[]}", "{\"a\":{\"$between\":[1]}}",
                "{\"$or\":[]}", "{\"a\":{\"$in\":5}}", "{\"a\":{}}", "{\"$orderby\":{\"a\":\"up\"}}", "{\"a\":{\"$eq\":[1]}}")) {
            // The bad string is passed as the message, so a failure names its case.
            assertThrows(FilterSyntaxException.class, () -> clauses.filterQuery("select 1 from dual", bad), bad);
        }
        // A quote in a key is rejected here, because the key ends up inside a single-quoted path
        // literal.
        assertThrows(FilterSyntaxException.class,
                () -> clauses.jsonFilterQuery("select doc from t", "{\"a'b\":1}", "DOC"));
    }
}
