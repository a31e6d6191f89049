/*
 * Checks the JDBC schema analysis end to end against a database that Server.start serves from a
 * temporary folder. start creates a star schema whose columns are built so the expected
 * hierarchies hold. Each test then runs JDBCAnalyzer.analyze, or the scanner pipeline, on that
 * schema and checks the report or the files written under the temporary folder. All tests share
 * one server and schema, so a test that adds a table to it drops the table again.
 */
package oracle.analysis.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.stub.Server;
import oracle.schema.analysis.core.Analyze;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.HintType;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.util.GlobalEnv;

/** The schema analysis on the database stand-in: a star schema of a fact table and three dimension tables. */
class JDBCAnalyzerTest {
	@TempDir
	static Path dir;
	static org.h2.tools.Server server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("usePLSQL", "false"); // the PL/SQL path needs Oracle
		GlobalEnv.reGetUsePLSQL();
		// Port 0 lets the server pick a free port, which getPort reads back for the URL.
		server = Server.start(0, dir.resolve("db").toString());
		url = "jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/orcl";
		try (Connection c = DriverManager.getConnection(url, "sh", "sh"); Statement st = c.createStatement()) {
			st.execute("create table products(prod_id number(10) primary key, prod_name varchar2(40),"
					+ " subcategory varchar2(20), category varchar2(20))");
			// 100 products in 10 subcategories. The category is computed from the subcategory
			// number alone (mod 3), so each subcategory lies in exactly one category, which gives
			// the PROD_ID -> SUBCATEGORY -> CATEGORY levels checked below. For example, products
			// 3, 13 and 23 all get 'Sub 3' and 'Cat 0'.
			st.execute("insert into products select x, 'Product ' || x, 'Sub ' || mod(x,10), 'Cat ' || mod(mod(x,10),3)"
					+ " from system_range(1,100)");
			st.execute("create table stores(store_id number(10) primary key, store_name varchar2(40), region varchar2(20))");
			// 20 stores over 4 regions, and below 300 customers over 3 segments, give the
			// one-level hierarchies.
			st.execute("insert into stores select x, 'Store ' || x, 'Region ' || mod(x,4) from system_range(1,20)");
			st.execute("create table customers(cust_id number(10) primary key, cust_name varchar2(40), segment varchar2(20))");
			st.execute("insert into customers select x, 'Customer ' || x, 'Segment ' || mod(x,3) from system_range(1,300)");
			st.execute("create table sales(sale_id number(10) primary key, prod_id number(10), store_id number(10),"
					+ " cust_id number(10), sale_time varchar2(20), quantity number(10), amount number(12,2))");
			// The keys are scattered by quadratic formulas but stay in range: mod 97 plus 1 gives
			// 1..97 of the 100 products, mod 19 plus 1 gives 1..19 of the 20 stores, and mod 293
			// plus 1 gives 1..293 of the 300 customers, so every sale joins. Each row is 37
			// minutes 13 seconds later than the one before, stored as text in the format the
			// report must detect; quantity runs from 1 to 9.
			st.execute("insert into sales select x, mod(x*x+x*7,97)+1, mod(x*x*11+x*5,19)+1, mod(x*x*17+x*3,293)+1,"
					+ " to_char(timestamp '2024-01-01 00:00:00' + x * interval '37' minute + x * interval '13' second,"
					+ " 'YYYY-MM-DD HH24:MI:SS'), mod(x,9)+1, round(mod(x*7919,100000)/100.0+x/1000.0,2)"
					+ " from system_range(1,5000)");
			// Column names carry bracketed hints: at the end in "sales [measure]" and "region
			// [dim]", but at the start in "[dim] city".
			st.execute("create table hints(\"sales [measure]\" number(10), \"region [dim]\" varchar2(20),"
					+ " \"[dim] city\" varchar2(20))");
			// 50 rows with 3 distinct regions and 6 distinct cities.
			st.execute("insert into hints select x, 'R' || mod(x,3), 'C' || mod(x,6) from system_range(1,50)");
		}
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void findsFactMeasuresDimensionsAndLevels() throws Exception {
		// Each test writes into its own folder under the temporary directory, so their result
		// files do not mix.
		File out = dir.resolve("result").toFile();
		String report = new JDBCAnalyzer().analyze(url, "sh", "sh", "sh", out, "SALES",
				new String[] { "PRODUCTS", "STORES", "CUSTOMERS" });
		assertTrue(report.contains("Fact table: SALES (5000 rows)"), report);
		assertTrue(report.contains("measures: QUANTITY, AMOUNT\n"), report);
		assertTrue(report.contains("dimension PRODUCTS joined by SALES.PROD_ID=PRODUCTS.PROD_ID"), report);
		assertTrue(report.contains("levels: PROD_ID -> SUBCATEGORY -> CATEGORY"), report);
		assertTrue(report.contains("levels: STORE_ID -> REGION"), report);
		assertTrue(report.contains("levels: CUST_ID -> SEGMENT"), report);
		assertTrue(report.contains("date format of SALES.SALE_TIME: YYYY-MM-DD HH24:MI:SS"), report);
		// The per-dimension result lists the CATEGORY, O2M, SUBCATEGORY relation as tab-separated
		// fields.
		assertTrue(Files.readString(out.toPath().resolve("OAV_DIM/PRODUCTS.result")).contains("CATEGORY\tO2M\tSUBCATEGORY"));
		assertTrue(new File(out, "OAV/SALES.result").isFile());
		String dot = Files.readString(out.toPath().resolve("SH_SALES.dot"));
		assertTrue(dot.startsWith("digraph {") && dot.contains("PRODUCTS [label=<") && dot.contains("SALES [label=<"), dot);
	}

	@Test
	void takesAPatternOfSeveralTablesWithAPatternOfOne() throws Exception {
		File out = dir.resolve("patterns").toFile();
		// CUSTOMERS matches both patterns, and the report still names it as a joined dimension.
		String report = new JDBCAnalyzer().analyze(url, "sh", "sh", "sh", out, "SALES", new String[] { "%S", "CUST%" });
		assertTrue(report.contains("dimension CUSTOMERS joined by SALES.CUST_ID=CUSTOMERS.CUST_ID"), report);
	}

	@Test
	void statisticsCountEachTableOnceAndTheScannedOnes() throws Exception {
		File out = dir.resolve("all").toFile();
		// No list of dimension tables is given.
		new JDBCAnalyzer().analyze(url, "sh", "sh", "sh", out, "SALES", null);
		String dot = Files.readString(out.toPath().resolve("SH_SALES.dot"));
		// The schema holds five tables after start.
		assertTrue(dot.contains("Total/Scanned Tables: 5 / 4<"), dot);
	}

	@Test
	void classifiesHeaderHints() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sh", "sh")) {
			UnifiedReader reader = new UnifiedReader(new JdbcReader("select * from SH.HINTS", c));
			TableFormatScanner scanner = new TableFormatScanner(reader);
			scanner.loadExcel(reader);
			// Builds the cube data from the scanner in this order before its hints are read back.
			AutoCubeData data = new AutoCubeData(scanner, scanner.setAndRetrieveColumnsType(), "hints", null);
			Analyze analyze = new Analyze(data);
			analyze.prepareAnalyzeTabularData();
			data.generateCubeData(analyze, scanner, false);
			// Hint columns are numbered from 1 in table order: 1 is "sales [measure]", 2 is
			// "region [dim]" and 3 is "[dim] city".
			assertEquals(HintType.MEASURE, scanner.hint[0].getTypeHint(1));
			assertTrue(data.measure[1]);
			// The header text keeps the name without its hint, so it is "sales" once trimmed.
			assertEquals("sales", data.headerText.get(1).trim());
			assertEquals(HintType.DIMENSION, scanner.hint[0].getTypeHint(2));
			assertFalse(scanner.hint[0].isHardHint(3)); // a hint must end the header
		}
	}

	@Test
	void classifiesTheLongRecurringHints() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sh", "sh"); Statement st = c.createStatement()) {
			// Both orders of the two hint words inside the brackets are tried.
			st.execute("create table recur_hints(\"region [dim,recurring]\" varchar2(20), \"city [recurring,dim]\" varchar2(20))");
			try {
				st.execute("insert into recur_hints select 'R' || mod(x,3), 'C' || mod(x,6) from system_range(1,50)");
				UnifiedReader reader = new UnifiedReader(new JdbcReader("select * from SH.RECUR_HINTS", c));
				TableFormatScanner scanner = new TableFormatScanner(reader);
				scanner.loadExcel(reader);
				AutoCubeData data = new AutoCubeData(scanner, scanner.setAndRetrieveColumnsType(), "recur_hints", null);
				Analyze analyze = new Analyze(data);
				analyze.prepareAnalyzeTabularData();
				data.generateCubeData(analyze, scanner, false);
				assertEquals(HintType.DIMENSION, scanner.hint[0].getTypeHint(1));
				assertTrue(scanner.hint[0].isRecurring(1));
				assertEquals(HintType.DIMENSION, scanner.hint[0].getTypeHint(2));
				assertTrue(scanner.hint[0].isRecurring(2));
			} finally {
				// Dropped in finally, so a failing assertion does not leave the table behind for
				// the other tests, one of which counts the schema's tables.
				st.execute("drop table recur_hints");
			}
		}
	}

	@Test
	void endsWithItsOwnErrorOnBadSchemaPasswordOrFactTable() throws Exception {
		File out = dir.resolve("bad").toFile();
		Exception e = assertThrows(JDBCAnalyzer.AnalysisException.class,
				() -> new JDBCAnalyzer().analyze(url, "sh", "wrong", "sh", out, null, null));
		assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
		e = assertThrows(JDBCAnalyzer.AnalysisException.class,
				() -> new JDBCAnalyzer().analyze(url, "sh", "sh", "nobody", out, null, null));
		assertEquals("schema nobody does not exist or has no tables", e.getMessage());
		// a fact table without a column the analysis can read
		String lob = url.replace("/orcl", "/lob");
		try (Connection c = DriverManager.getConnection(lob, "lb", "lb"); Statement st = c.createStatement()) {
			// Only LOB columns, which the analysis cannot read.
			st.execute("create table notes(body clob, picture blob)");
			st.execute("insert into notes values ('note', null)");
		}
		e = assertThrows(JDBCAnalyzer.AnalysisException.class,
				() -> new JDBCAnalyzer().analyze(lob, "lb", "lb", "lb", out, "NOTES", null));
		assertTrue(e.getMessage().startsWith("cannot read fact table NOTES"), e.getMessage());
	}
}
