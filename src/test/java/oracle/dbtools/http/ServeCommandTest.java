/*
 * Starts the serve command through ServeStarter against an H2 database seeded with two tables, a
 * foreign key, a view and one row holding a JSON document. It then calls the modeler endpoints
 * over HTTP with basic authentication. The static base points at the most recently started server.
 * Tests that start a second server with other settings save base first and restore it in finally.
 * The main server runs for the whole class and is interrupted and joined in stop. Some tests add
 * objects to the shared database, such as an index and a user, and later tests can see them.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.Launcher;

/**
 * {@code serve --config DIR} on the database stand-in: the Data Modeler metadata endpoints, signed in as HR.
 */
class ServeCommandTest {
    @TempDir
    static Path dir;
    static org.h2.tools.Server database;
    static Thread serve;
    static String base;
    /**
     * One client serves every request; a client built with newHttpClient does not follow
     * redirects, which lets the sign-up test see the 302.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The statements come in dependency order: dept before emp's foreign key, both tables
        // before the view, and the dept row before the emp row that refers to it.
        database = ServeStarter.database(dir,
                "create table dept (id number(6) primary key, name varchar2(30) not null)",
                "create table emp (id number(6) constraint emp_pk primary key, name varchar2(50) not null,"
                        + " dept_id number(6) constraint emp_dept_fk references dept(id), doc varchar2(4000))",
                "create view emp_v as select e.name, d.name dept from emp e join dept d on d.id = e.dept_id",
                "insert into dept values (1, 'IT')",
                "insert into emp values (1, 'Ann', 1, '{\"a\":1,\"b\":[\"xy\"]}')");
        // feature.sdw=true turns the modeler endpoints on; a server started without it answers
        // 404.
        serve = serve("sdw", "feature.sdw=true\n");
    }

    /** Starts {@code serve} on a free port with a configuration of its own; returns its thread. */
    static Thread serve(String name, String settings) throws Exception {
        int port = ServeStarter.freePort();
        Thread thread = ServeStarter.serve(Files.createDirectories(dir.resolve(name)), database.getPort(), port,
                settings, port);
        // Each call overwrites base, so later requests go to the server started last.
        base = "http://127.0.0.1:" + port + "/_sdw/modeler/";
        return thread;
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // Interrupting the thread stops the server; join waits at most 10 seconds.
        serve.interrupt();
        serve.join(10000);
        database.stop();
    }

    static HttpResponse<String> get(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // A null user sends no Authorization header, which is how the 401 cases are built.
        if (user != null) {
            // The header value is "Basic " followed by the Base64 of the UTF-8 text
            // "user:password", for example "hr:hr".
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String body(String path) throws Exception {
        HttpResponse<String> response = get(path, "hr:hr");
        // A failed status shows the path and the response body.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void schemasCollectionsItemsAndTheirRelations() throws Exception {
        assertTrue(body("metadata/schemas").contains("{\"name\":\"HR\""));
        assertTrue(body("metadata/schemas/HR").contains("metadata/schemas/HR/views\""));
        String tables = body("metadata/schemas/HR/tables");
        assertTrue(tables.contains("\"name\":\"DEPT\"") && tables.contains("\"name\":\"EMP\""), tables);
        assertTrue(body("metadata/schemas/HR/views").contains("\"name\":\"EMP_V\""));
        String emp = body("metadata/schemas/HR/tables/EMP");
        // NAME was declared varchar2(50) not null, so it is reported as nullable false with its
        // full type.
        assertTrue(emp.contains("{\"name\":\"NAME\",\"type\":\"VARCHAR2(50)\",\"dataType\":\"VARCHAR2\",\"nullable\":false"), emp);
        assertTrue(emp.contains("\"primaryKey\":{\"name\":\"EMP_PK\",\"columns\":[\"ID\"]}"), emp);
        String ddl = body("metadata/schemas/HR/tables/EMP/ddl");
        // The generated DDL quotes schema and name, and ID is NOT NULL because it is the primary
        // key.
        assertTrue(ddl.startsWith("CREATE TABLE \"HR\".\"EMP\" (\n    \"ID\" NUMBER(6) NOT NULL,"), ddl);
        assertTrue(ddl.contains("ADD CONSTRAINT \"EMP_DEPT_FK\" FOREIGN KEY (\"DEPT_ID\") REFERENCES \"HR\".\"DEPT\" (\"ID\");"), ddl);
        // The mdddl variant yields DDL in the NOT NULL ENABLE form.
        assertTrue(body("metadata/schemas/HR/tables/EMP/mdddl").contains("NOT NULL ENABLE"));
        // DEPT is referenced by EMP through EMP_DEPT_FK.
        assertTrue(body("metadata/schemas/HR/tables/DEPT/dependencies").contains(
                "\"referencedBy\":[{\"foreignKey\":\"EMP_DEPT_FK\",\"schema\":\"HR\",\"name\":\"EMP\""));
        assertTrue(body("metadata/schemas/HR/tables/EMP/starschema").contains(
                "{\"fact\":\"HR.EMP\",\"dimensions\":[{\"name\":\"HR.DEPT\""));
    }

    @Test
    void schemaDdlReportAndDiagram() throws Exception {
        String ddl = body("metadata/schemas/HR/ddl");
        // The schema DDL lists tables first, then foreign keys, then views, so every object exists
        // before something refers to it.
        assertTrue(ddl.indexOf("CREATE TABLE \"HR\".\"EMP\"") < ddl.indexOf("FOREIGN KEY")
                && ddl.indexOf("FOREIGN KEY") < ddl.indexOf("CREATE OR REPLACE VIEW \"HR\".\"EMP_V\""), ddl);
        // With fk=false the foreign keys are left out.
        assertTrue(!body("metadata/schemas/HR/ddl?fk=false").contains("FOREIGN KEY"));
        assertTrue(body("metadata/schemas/HR/mdddl").contains("CREATE OR REPLACE FORCE VIEW \"HR\".\"EMP_V\""));
        String report = body("metadata/schemas/HR/report");
        assertTrue(report.contains("href=\"osddm_main.css\"") && report.contains("<td>DEPT_ID</td>"), report);
        // The report links the stylesheet by a relative path, so the stylesheet is served under
        // the same schema path with a text/css type.
        HttpResponse<String> css = get("metadata/schemas/HR/osddm_main.css", "hr:hr");
        assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        assertTrue(body("metadata/schemas/HR/diagram").contains("<title>EMP_DEPT_FK</title>"));
    }

    @Test
    void operationsOnAListOfObjects() throws Exception {
        // Objects are named by query parameters; an unqualified table is taken from the signed-in
        // user's schema, while the view is qualified.
        String ddl = body("metadata_cp/ddl?table=EMP&view=HR.EMP_V");
        assertTrue(ddl.contains("CREATE TABLE \"HR\".\"EMP\"") && ddl.contains("VIEW \"HR\".\"EMP_V\""), ddl);
        assertTrue(body("metadata_cp/ddl?table=EMP&useDBMetadataDDL=true").contains("NOT NULL ENABLE"));
        assertTrue(body("metadata_cp/details?table=DEPT").startsWith("{\"items\":[{\"schema\":\"HR\",\"name\":\"DEPT\""));
        // The POST form takes the same options as a JSON body with arrays.
        HttpResponse<String> posted = post("metadata_cp/ddl", "{\"table\":[\"DEPT\"],\"useDBMetadataDDL\":true}");
        assertTrue(posted.body().contains("PRIMARY KEY (\"ID\") ENABLE"), posted.body());
        assertTrue(body("metadata_cp/_dependencies?table=EMP").contains("\"references\":[{\"foreignKey\":\"EMP_DEPT_FK\""));
        assertTrue(body("metadata_cp/report?table=EMP").contains("<h2 id=\"HR.EMP\">TABLE HR.EMP</h2>"));
        // Built from the JSON in DOC, {"a":1,"b":["xy"]}: $.a is a number of length 1, $.b an
        // array, and $.b[*] a string of length 2.
        assertEquals("[{\"o:path\":\"$.a\",\"type\":\"number\",\"o:length\":1},{\"o:path\":\"$.b\",\"type\":\"array\"},"
                + "{\"o:path\":\"$.b[*]\",\"type\":\"string\",\"o:length\":2}]",
                body("metadata_cp/dataguide?table=EMP&column=DOC"));
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        // Always signs in as hr:hr.
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("hr:hr".getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void ddlScriptIsParsedIntoTheModel() throws Exception {
        // Three statements: "Site" is quoted and keeps its case, the unquoted names are
        // uppercased, and all of them are placed in schema HR.
        HttpResponse<String> parsed = post("metadata/ddlparse", "create table loc (id number(4,0) primary key,"
                + " city varchar2(30) not null);\ncreate table \"Site\" (id number, loc_id number,"
                + " constraint site_loc_fk foreign key (loc_id) references hr.loc (id));\n"
                + "create view loc_v as select city from loc;");
        assertEquals(200, parsed.statusCode(), parsed.body());
        // number(4,0) is reported as NUMBER(4).
        assertTrue(parsed.body().contains("{\"schema\":\"HR\",\"name\":\"LOC\",\"type\":\"TABLE\",\"comment\":null,"
                + "\"columns\":[{\"name\":\"ID\",\"type\":\"NUMBER(4)\""), parsed.body());
        assertTrue(parsed.body().contains("{\"name\":\"CITY\",\"type\":\"VARCHAR2(30)\",\"dataType\":\"VARCHAR2\","
                + "\"nullable\":false"), parsed.body());
        assertTrue(parsed.body().contains("\"name\":\"Site\""), parsed.body());
        assertTrue(parsed.body().contains("\"foreignKeys\":[{\"name\":\"SITE_LOC_FK\",\"columns\":[\"LOC_ID\"],"
                + "\"referencedSchema\":\"HR\",\"referencedTable\":\"LOC\",\"referencedColumns\":[\"ID\"]}]"),
                parsed.body());
        assertTrue(parsed.body().contains("\"name\":\"LOC_V\",\"type\":\"VIEW\",\"comment\":null,"
                + "\"text\":\"select city from loc\""), parsed.body());
        assertTrue(post("metadata/ddlparse", "create table t (id number)").body().contains("\"name\":\"T\""));
        // The missing closing parenthesis makes the parse fail with status 400.
        assertEquals(400, post("metadata/ddlparse", "create table t (id number").statusCode());
    }

    @Test
    void ddlParseKeepsKeysUsingAnIndexAndViewsOfTableFunctions() throws Exception {
        String parsed = post("metadata/ddlparse", "create table item (id number constraint item_pk primary key"
                + " using index);\ncreate view nums as select column_value n from table(sys.odcinumberlist(1, 2));")
                .body();
        assertTrue(parsed.contains("\"name\":\"ITEM\"") && parsed.contains("\"primaryKey\":{\"name\":\"ITEM_PK\""),
                parsed);
        assertTrue(parsed.contains("\"name\":\"NUMS\",\"type\":\"VIEW\""), parsed);
    }

    @Test
    void ddlKeepsAnIndexOnForeignKeyColumns() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr"); Statement st = c.createStatement()) {
            // The index stays in the shared database for the rest of the class.
            st.execute("create index emp_dept_ix on emp (dept_id)");
        }
        String ddl = body("metadata/schemas/HR/tables/EMP/ddl");
        assertTrue(ddl.contains("INDEX \"HR\".\"EMP_DEPT_IX\""), ddl);
        // The DDL names the existing index on DEPT_ID, and none called EMP_DEPT_FK_INDEX.
        assertFalse(ddl.contains("EMP_DEPT_FK_INDEX"), ddl);
    }

    @Test
    void unknownObjectsPathsAndUsersAreRefused() throws Exception {
        // Unknown schemas, tables and paths answer 404; a missing header or a wrong password
        // answers 401.
        assertEquals(404, get("metadata/schemas/NOPE/tables", "hr:hr").statusCode());
        assertEquals(404, get("metadata/schemas/HR/tables/NOPE", "hr:hr").statusCode());
        assertEquals(404, get("metadata/schemas/NOPE/report", "hr:hr").statusCode());
        assertEquals(404, get("metadata_cp/details?table=HR.NOPE", "hr:hr").statusCode());
        assertEquals(404, get("metadata/nothing/here", "hr:hr").statusCode());
        assertEquals(401, get("metadata/schemas", null).statusCode());
        assertEquals(401, get("metadata/schemas", "hr:wrong").statusCode());
    }

    @Test
    void signedInUserRunsOnItsOwnConnection() throws Exception {
        String url = "jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe";
        try (Connection c = DriverManager.getConnection(url, "hr", "hr"); Statement st = c.createStatement()) {
            // The user is created through the hr connection, and its table through its own
            // connection.
            st.execute("create user clerk identified by \"clerk\"");
        }
        try (Connection c = DriverManager.getConnection(url, "clerk", "clerk"); Statement st = c.createStatement()) {
            st.execute("create table orders (id number(6) primary key, item varchar2(30))");
        }
        // An unqualified ORDERS is looked up in the signed-in user's schema, so clerk finds it and
        // hr gets 404.
        HttpResponse<String> tables = get("metadata/schemas/CLERK/tables", "clerk:clerk");
        assertTrue(tables.body().contains("\"name\":\"ORDERS\""), tables.body());
        assertTrue(get("metadata_cp/details?table=ORDERS", "clerk:clerk").body()
                .startsWith("{\"items\":[{\"schema\":\"CLERK\",\"name\":\"ORDERS\""));
        assertEquals(404, get("metadata_cp/details?table=ORDERS", "hr:hr").statusCode());
    }

    @Test
    void signUpPageFollowsTheSchemaRequest() throws Exception {
        // Saved because serve overwrites base.
        String sdw = base;
        Thread signUp = serve("signup", "feature.sdw=true\nrestEnabledSql.active=true\ndatabase.api.enabled=true\n"
                + "feature.sdw.selfServiceSchema=true\n");
        // The sign-up page sits next to the modeler under the same /_sdw/ prefix.
        String page = base.replace("modeler/", "sign-up/");
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr"); Statement st = c.createStatement()) {
            // Before the property row exists the page answers 404; the inserts then enable it and
            // add one approved request and one pending request.
            assertEquals(404, open(page).statusCode());
            st.execute("insert into ords_metadata.user_ords_properties values"
                    + " ('feature.sdw.module.self_service_schema.enabled', 'TRUE')");
            st.execute("insert into ords_metadata.ords_schema_requests values ('t1', 'Ann', 'APPROVED'),"
                    + " ('t2', 'Bob', 'PENDING')");
            assertEquals(200, open(page).statusCode());
            // Token t1 is approved and answers 200; pending token t2 is redirected to the error
            // page.
            assertEquals(200, open(page + "?token=t1&ojr=set-password").statusCode());
            HttpResponse<Void> pending = open(page + "?token=t2&ojr=set-password");
            assertEquals(302, pending.statusCode());
            assertTrue(pending.headers().firstValue("Location").orElse("").endsWith("/_sdw/sign-up/?ojr=error"));
        } finally {
            signUp.interrupt();
            signUp.join(10000);
            base = sdw;
        }
    }

    /** An unsigned GET of a full URL; redirects are not followed. */
    static HttpResponse<Void> open(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
    }

    @Test
    void helpShowsTheUsageAndOptions() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard output, which is restored in finally before the checks.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // --help exits with 0; serve with no options exits with 2.
            assertEquals(0, Launcher.run("serve", "--help"));
            assertEquals(2, Launcher.run("serve"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("serve [OPTIONS]"), out::toString);
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("--config <path>"), out::toString);
    }

    @Test
    void servletsAreOffUnlessTheirSettingIsTrue() throws Exception {
        String sdw = base;
        // Empty settings leave every servlet off, so even a signed-in request gets 404.
        Thread off = serve("off", "");
        try {
            assertEquals(404, get("metadata/schemas", "hr:hr").statusCode());
        } finally {
            off.interrupt();
            off.join(10000);
            base = sdw;
        }
    }
}
