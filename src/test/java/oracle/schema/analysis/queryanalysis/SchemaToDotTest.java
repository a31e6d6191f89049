package oracle.schema.analysis.queryanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The graph of the tables, columns and joins a few queries use. */
class SchemaToDotTest {

	@Test
	void drawsTablesAndJoinsOfQueries() {
		Schema sh = new Schema("SH", new DBInfo());
		sh.addQuery(new ParseSql("select p.category, sum(s.amount) from sales s, products p"
				+ " where s.prod_id = p.prod_id group by p.category", "SH"));
		sh.addQuery(new ParseSql("select st.region, count(*) from sh.sales s join stores st on s.store_id = st.store_id"
				+ " group by st.region", "SH"));
		sh.addQuery(new ParseSql("select amount from sales where quantity > 2", "SH"));
		// SALES appears in all three queries, once as sh.sales, yet it counts as one table. The
		// three tables are SALES, PRODUCTS and STORES.
		assertEquals(3, sh.getTables().size());
		assertEquals(3, sh.query.size());

		HashMap<String, Schema> schemas = new HashMap<String, Schema>();
		schemas.put("SH", sh);
		String dot = SchemaToDot.toDot(schemas);
		assertTrue(dot.contains("SALES [color=\"black\" label=<"), dot);
		assertTrue(dot.contains("SALES:PROD_ID->PRODUCTS:PROD_ID"), dot);
		assertTrue(dot.contains("SALES:STORE_ID->STORES:STORE_ID"), dot);
		assertTrue(dot.contains("bgcolor=\"green\" port=\"AMOUNT\""), dot); // aggregated
		assertTrue(dot.contains("port=\"QUANTITY\"><font color=\"red\">"), dot); // used by the last query
	}

	@Test
	void namesTheNodesOfQuotedTablesAsTheirJoins() {
		Schema sh = new Schema("SH", new DBInfo());
		sh.addQuery(new ParseSql("select p.\"category\", sum(s.\"amount\") from \"sales\" s, \"products\" p"
				+ " where s.\"prod_id\" = p.\"prod_id\" group by p.\"category\"", "SH"));

		HashMap<String, Schema> schemas = new HashMap<String, Schema>();
		schemas.put("SH", sh);
		String dot = SchemaToDot.toDot(schemas);
		assertTrue(dot.contains("SALES:PROD_ID->PRODUCTS:PROD_ID"), dot);
		assertTrue(dot.contains("SALES [color=\"black\" label=<") && dot.contains("PRODUCTS [color=\"black\" label=<"), dot);
		// Each table also gets an invisible edge from a numbered node, here 000 for SALES and 001
		// for PRODUCTS.
		assertTrue(dot.contains("000 -> SALES [style=invis]") && dot.contains("001 -> PRODUCTS [style=invis]"), dot);
	}
}
