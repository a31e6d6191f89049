/*
 * Starts one H2 database seeded with tables, a Java alias and metadata rows, then runs serve on a
 * free port in a thread. The tests then drive that server over HTTP for the whole class. The tests
 * cover XML-defined routes under /hr/ and beside it, database-defined modules, an enabled table
 * reached at /staff/, and the two catalogs. All tests share the server and the database. Some
 * tests add rows through sql() using ids not used by the seed or by other tests. The only rows
 * deleted are rows the same test added.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.http.ServeStarter;

/**
 * REST modules defined in XML (the test module {@code oracle/dbtools/rest/test/hr.xml}, enabled by its
 * manifest's setting), and REST services defined in the database (ORDS_METADATA modules, AutoREST enabled tables),
 * served by {@code serve} on the database stand-in.
 */
class RestModulesTest {
    @TempDir
    static Path dir;
    static org.h2.tools.Server database;
    static Thread serve;
    /**
     * This is the root of the hr XML module and ends in /hr/. Other modules are reached by
     * replacing /hr/ in it, or through sendTo, which resolves paths against the server root.
     */
    static String base;
    /**
     * One client is reused for every request in the class.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * HTTP Basic credentials for user hr with password hr, Base64-encoded as that scheme requires.
     * The protected resources accept this identity.
     */
    static final String SIGNED_IN = "Basic " + java.util.Base64.getEncoder().encodeToString("hr:hr".getBytes());

    @BeforeAll
    static void start() throws Exception {
        // The seed statements do the following. Two emp names include a comma and double quotes
        // for the CSV escaping checks. The hr_hook alias throws an SQLException carrying the first
        // reason once closed has a row. The payroll module pages by 2. The draft module is
        // NOT_PUBLISHED. The vault and bank modules each need a privilege, and only bank's
        // privilege is tied to the Teller role. STAFF is enabled under the alias staff.
        database = ServeStarter.database(dir, "create table emp (id number(6) primary key, name varchar2(50))",
                "insert into emp values (1, 'Ann')", "insert into emp values (2, 'B,ob \"the\" 2nd')",
                "insert into emp values (3, 'Al')", "create table tags (v varchar2(10))",
                "create table closed (reason varchar2(10))",
                "create alias hr_hook as 'void hook(java.sql.Connection c) throws Exception {"
                        + " try (java.sql.ResultSet rs = c.createStatement().executeQuery(\"select reason from closed\")) {"
                        + " if (rs.next()) throw new java.sql.SQLException(rs.getString(1)); } }'",
                "create table staff (id number(6) primary key, name varchar2(40), salary number(8,2))",
                "insert into staff values (1, 'Ann', 3000), (2, 'Bob', 2500), (3, 'Cy', 4100)",
                "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, items_per_page, status) values"
                        + " (1, 'payroll', '/payroll/', 2, 'PUBLISHED'), (2, 'draft', '/draft/', null, 'NOT_PUBLISHED'),"
                        + " (3, 'vault', '/vault/', null, 'PUBLISHED'), (4, 'bank', '/bank/', null, 'PUBLISHED')",
                "insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (11, 1, 'staff/'),"
                        + " (12, 1, 'staff/:id'), (21, 2, 'staff/'), (31, 3, 'count'), (41, 4, 'count')",
                "insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                        + " (111, 11, 'GET', 'json/collection', 'select id \"$.id\", id, name from staff order by id'),"
                        + " (121, 12, 'GET', 'json/item', 'select id, name, salary from staff where id = :id'),"
                        + " (211, 21, 'GET', 'json/collection', 'select id from staff'),"
                        + " (311, 31, 'GET', 'json/item', 'select count(*) n from staff'),"
                        + " (411, 41, 'GET', 'json/item', 'select count(*) n from staff')",
                "insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name, source_type,"
                        + " access_method, param_type) values (50, 121, 'id', 'id', 'URI', 'IN', 'INT')",
                "insert into ords_metadata.user_ords_privileges (id, name) values (1, 'vault.priv'), (2, 'bank.priv')",
                "insert into ords_metadata.user_ords_roles (id, name) values (1, 'Teller')",
                "insert into ords_metadata.user_ords_privilege_roles (privilege_id, role_id) values (2, 1)",
                "insert into ords_metadata.ords_privilege_modules (privilege_id, module_id) values (1, 3), (2, 4)",
                "insert into ords_metadata.user_ords_enabled_objects (id, parsing_schema, parsing_object, object_alias)"
                        + " values (100, 'HR', 'STAFF', 'staff')");
        // The same port is passed twice to serve. The settings text sets rest.test.modules, and
        // the otherMethodsAndPathsAreRefused test shows that a module whose switch is not true
        // answers 404.
        int port = ServeStarter.freePort();
        serve = ServeStarter.serve(dir, database.getPort(), port, "rest.test.modules=true\n", port);
        base = "http://127.0.0.1:" + port + "/hr/";
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // Interrupting the thread asks serve to stop. join waits at most ten seconds so a stuck
        // server cannot hang the run. The database is stopped last, after the server has been told
        // to stop.
        serve.interrupt();
        serve.join(10000);
        database.stop();
    }

    /**
     * Resolves the path against base, that is under /hr/, and sends it with no body. It sets no
     * headers of its own, so requests through it are anonymous.
     */
    private static HttpResponse<String> send(String method, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody())
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void csvQueryHandlerAnswersTheRowsEscaped() throws Exception {
        HttpResponse<String> response = send("GET", "emp/");
        assertEquals(200, response.statusCode());
        // Everything from the first semicolon on, such as a charset parameter, is stripped so that
        // only the media type is compared.
        assertEquals("text/csv", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        // The value with a comma and quotes is wrapped in double quotes and each inner quote is
        // doubled, so 2,"B,ob ""the"" 2nd". Every row ends with a newline, the last one included.
        assertEquals("1,Ann\n2,\"B,ob \"\"the\"\" 2nd\"\n3,Al\n", response.body());
    }

    @Test
    void csvValueWithALineBreakIsQuoted() throws Exception {
        // The path here is relative to the server root, hence hr/greeting. The JSON escape \n puts
        // a real line break in the name, which is why the whole CSV field is quoted. The gap of
        // two spaces is an empty Accept-Language, because none is sent.
        HttpResponse<String> response = sendTo("POST", "hr/greeting", "application/json", "{\"name\":\"Ann\\nLee\",\"n\":21}");
        assertEquals("\"Ann\nLee 42  application/json\"\n", response.body());
    }

    @Test
    void uriTemplateParameterIsBoundToTheQuery() throws Exception {
        // emp/3 binds 3 to the template's parameter and yields only that row.
        assertEquals("3,Al\n", send("GET", "emp/3").body());
        // a value that is not of the parameter's type is the client's fault
        assertEquals(400, send("GET", "emp/x").statusCode());
    }

    @Test
    void filterObjectNarrowsTheRows() throws Exception {
        // The filter keeps names starting with A and sorts by id descending, giving Al (3) and
        // then Ann (1). Bob's name starts with B, so it is left out.
        String q = URLEncoder.encode("{\"name\":{\"$like\":\"A%\"},\"$orderby\":{\"id\":\"desc\"}}", StandardCharsets.UTF_8);
        assertEquals("3,Al\n1,Ann\n", send("GET", "emp/?q=" + q).body());
        // $near is not an operator the filter accepts, so the request fails with 400 rather than
        // 500.
        String bad = URLEncoder.encode("{\"name\":{\"$near\":1}}", StandardCharsets.UTF_8);
        assertEquals(400, send("GET", "emp/?q=" + bad).statusCode());
    }

    @Test
    void requestBodyFieldsHeadersAndImplicitParametersAreBound() throws Exception {
        // The same greeting handler is fed a JSON body, a URL-encoded form and a multipart form.
        // Each answer holds the name, n doubled (21 to 42, 2 to 4, 3 to 6), the Accept-Language
        // value and the Content-Type exactly as sent.
        HttpResponse<String> json = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/json").header("Accept-Language", "fr")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Ann\",\"n\":21}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("Ann 42 fr application/json\n", json.body());
        HttpResponse<String> form = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=Al&n=2")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("Al 4  application/x-www-form-urlencoded\n", form.body());
        // There are two parts, name=Bo and n=3. Each part starts with --b1, matching the boundary
        // in the Content-Type below, and the lines end with CRLF. The closing --b1-- ends the
        // body.
        String multipartBody = "--b1\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nBo\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\n3\r\n--b1--\r\n";
        HttpResponse<String> multipart = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "multipart/form-data; boundary=b1")
                .POST(HttpRequest.BodyPublishers.ofString(multipartBody)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("Bo 6  multipart/form-data; boundary=b1\n", multipart.body());
        // A truncated JSON body is a client error and gives 400.
        HttpResponse<String> broken = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, broken.statusCode());
    }

    @Test
    void jsonCollectionIsPagedWithLinks() throws Exception {
        // With a page size of 2 and three emp rows, the first page holds ids 1 and 2, hasMore is
        // true and count is 2. The next link is offset=2, which is 0 plus the limit. Each item
        // gets a self link built from its id.
        assertEquals("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/1\"}]},"
                + "{\"id\":2,\"name\":\"B,ob \\\"the\\\" 2nd\",\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/2\"}]}],"
                + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/\"},"
                + "{\"rel\":\"first\",\"href\":\"/hr/emps/\"},{\"rel\":\"next\",\"href\":\"/hr/emps/?offset=2\"}]}",
                send("GET", "emps/").body());
        // At offset 2 only id 3 is left, so hasMore is false and count is 1. The prev link is
        // offset=0, which is 2 minus the limit of 2.
        String last = send("GET", "emps/?offset=2").body();
        assertEquals(true, last.startsWith("{\"items\":[{\"id\":3,\"name\":\"Al\""), last);
        assertEquals(true, last.contains("\"hasMore\":false,\"limit\":2,\"offset\":2,\"count\":1"), last);
        assertEquals(true, last.contains("{\"rel\":\"prev\",\"href\":\"/hr/emps/?offset=0\"}"), last);
        // A negative offset is rejected with 400.
        assertEquals(400, send("GET", "emps/?offset=-1").statusCode());
    }

    @Test
    void pageLinksKeepTheFilterAndLimitEncodedOnce() throws Exception {
        // The q filter keeps ids above 1, and limit=1 overrides the page size, so the two pages
        // hold id 2 and then id 3. The links must repeat q percent-encoded exactly as sent, and
        // the offset is appended after the other parameters.
        String query = "q=" + URLEncoder.encode("{\"id\":{\"$gt\":1}}", StandardCharsets.UTF_8) + "&limit=1";
        String first = send("GET", "emps/?" + query).body();
        assertEquals(true, first.startsWith("{\"items\":[{\"id\":2,"), first);
        assertEquals(true, first.contains("{\"rel\":\"self\",\"href\":\"/hr/emps/?" + query + "\"}"), first);
        String next = "/hr/emps/?" + query + "&offset=1";
        assertEquals(true, first.contains("{\"rel\":\"next\",\"href\":\"" + next + "\"}"), first);
        // The leading /hr/ is cut off because send prefixes base itself.
        String last = send("GET", next.substring("/hr/".length())).body();
        assertEquals(true, last.startsWith("{\"items\":[{\"id\":3,"), last);
        assertEquals(true, last.contains("\"hasMore\":false,\"limit\":1,\"offset\":1,\"count\":1"), last);
        // On the second page the first link is the plain query without an offset, and prev is
        // offset=0, which is 1 minus the limit of 1.
        assertEquals(true, last.contains("{\"rel\":\"first\",\"href\":\"/hr/emps/?" + query + "\"}"), last);
        assertEquals(true, last.contains("{\"rel\":\"prev\",\"href\":\"/hr/emps/?" + query + "&offset=0\"}"), last);
    }

    @Test
    void jsonItemIsTheFirstRowWithInlineJSON() throws Exception {
        // The item is built from the first row. The doc column comes out as nested JSON, not as a
        // quoted string. An id with no row gives 404.
        assertEquals("{\"id\":1,\"name\":\"Ann\",\"doc\":{\"a\":[1,true]}}", send("GET", "emps/1").body());
        assertEquals(404, send("GET", "emps/9").statusCode());
    }

    @Test
    void feedKeysItemsByTheFirstColumnAndPagesByPageNumber() throws Exception {
        // Each feed item has a uri $ref built from its first column, the id. Paging uses page
        // numbers, so after two rows the next link is page=1 rather than an offset.
        assertEquals("{\"items\":[{\"uri\":{\"$ref\":\"/hr/feed/1\"},\"id\":1,\"name\":\"Ann\"},"
                + "{\"uri\":{\"$ref\":\"/hr/feed/2\"},\"id\":2,\"name\":\"B,ob \\\"the\\\" 2nd\"}],"
                + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"first\":{\"$ref\":\"/hr/feed/\"},"
                + "\"next\":{\"$ref\":\"/hr/feed/?page=1\"}}", send("GET", "feed/").body());
        String second = send("GET", "feed/?page=1").body();
        // Page 1 holds the remaining row, and its prev link is page=0.
        assertEquals(true, second.contains("\"count\":1,\"first\":{\"$ref\":\"/hr/feed/\"},\"prev\":{\"$ref\":\"/hr/feed/?page=0\"}}"), second);
        // the request's other query parameters stay in the links
        String filtered = send("GET", "feed/?x=1&page=1").body();
        // The extra x=1 parameter is kept in every link, and page is appended after it. The first
        // link drops page entirely.
        assertEquals(true, filtered.endsWith("\"first\":{\"$ref\":\"/hr/feed/?x=1\"},\"prev\":{\"$ref\":\"/hr/feed/?x=1&page=0\"}}"), filtered);
        assertEquals(true, send("GET", "feed/?x=1").body().endsWith("\"next\":{\"$ref\":\"/hr/feed/?x=1&page=1\"}}"));
        // one/3 answers a single object, and one/4 has no row, so it gives 404.
        assertEquals("{\"name\":\"Al\",\"id\":3}", send("GET", "one/3").body());
        assertEquals(404, send("GET", "one/4").statusCode());
    }

    @Test
    void entityTagIsTheDigestOfTheCollection() throws Exception {
        // tags starts empty, so the body is empty. The ETag is still 64 lowercase hex digits in
        // quotes, it is the same on an identical second read, and it changes once a row is
        // inserted.
        HttpResponse<String> first = send("GET", "tags/");
        String tag = first.headers().firstValue("ETag").orElse("");
        assertEquals(true, tag.matches("\"[0-9a-f]{64}\""), tag);
        assertEquals("", first.body());
        assertEquals(tag, send("GET", "tags/").headers().firstValue("ETag").orElse(""));
        sql("insert into tags values ('x')");
        assertEquals(false, tag.equals(send("GET", "tags/").headers().firstValue("ETag").orElse("")));
    }

    @Test
    void catalogsListThePublishedServicesAndModules() throws Exception {
        // This is the server root without /hr/, rebuilt from base's port for the catalog
        // endpoints.
        String root = "http://127.0.0.1:" + URI.create(base).getPort();
        // Module cat gets a collection GET on emp/, an item GET on emp/:id and a POST block on
        // emp/.
        sql("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) values (20, 'cat', '/cat/', 'PUBLISHED')");
        sql("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (200, 20, 'emp/'), (201, 20, 'emp/:id')");
        sql("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                + " (2000, 200, 'GET', 'json/collection', 'select * from emp'),"
                + " (2001, 201, 'GET', 'json/item', 'select * from emp where id = :id'),"
                + " (2002, 200, 'POST', 'plsql/block', 'begin null; end;')");
        String services = get(root + "/metadata-catalog/");
        // The concrete GET route emp/ is listed with canonical and describedby links. The emp/:id
        // entry right after it has only its name, because its route has a parameter.
        assertEquals(true, services.contains("{\"name\":\"cat\",\"links\":[{\"rel\":\"canonical\","
                + "\"href\":\"/cat/emp/\"},{\"rel\":\"describedby\",\"href\":\"/metadata-catalog/cat/emp/\"}]},"
                + "{\"name\":\"cat\"}"), services);
        // limit=1 pages the services catalog the same way collections are paged.
        String page = get(root + "/metadata-catalog/?limit=1");
        assertEquals(true, page.contains("\"hasMore\":true,\"limit\":1,\"offset\":0,\"count\":1"), page);

        // an OpenAPI document turned into the script that defines its module; running it publishes the module
        String document = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"pets\"},\"servers\":[{\"url\":\"http://x/ords/pets\"}],"
                + "\"paths\":{\"/pets/{id}\":{\"get\":{\"parameters\":[{\"name\":\"id\",\"in\":\"path\"}]},\"delete\":{}}}}";
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(root + "/open-api-catalog/"))
                .header("Content-Type", "application/json");
        // Without credentials the import is refused with 401.
        assertEquals(401, HTTP.send(post.POST(HttpRequest.BodyPublishers.ofString(document)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // header() changes the shared builder, so every later request built from post carries
        // Authorization.
        post.header("Authorization", SIGNED_IN);
        HttpResponse<String> script = HTTP.send(post.POST(HttpRequest.BodyPublishers.ofString(document)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, script.statusCode());
        // Lines starting with -- are removed first, then the script is split at semicolon plus
        // newline. Each non-blank statement is run, and that is what publishes the imported
        // module.
        for (String statement : script.body().replaceAll("--[^\n]*\n", "").split(";\n")) {
            if (!statement.isBlank()) {
                sql(statement);
            }
        }
        String modules = get(root + "/open-api-catalog/");
        assertEquals(true, modules.contains("{\"name\":\"pets\",\"links\":[{\"rel\":\"canonical\","
                + "\"href\":\"/open-api-catalog/ords/pets/\"}]}"), modules);
        // its GET operation is a published service (not concrete: its route has a parameter), its document lists
        // its paths and their parameters, and the dispatcher serves its template
        assertEquals(true, get(root + "/metadata-catalog/").contains("{\"name\":\"pets\"}"));
        String pets = get(root + "/open-api-catalog/ords/pets/");
        assertEquals(true, pets.contains("\"paths\":{\"/pets/{id}\":{\"delete\":"), pets);
        assertEquals(true, pets.contains("\"get\":{\"parameters\":[{\"name\":\"id\",\"in\":\"path\""), pets);
        // A PUT on the imported template gets 405. The Allow header lists the two defined methods
        // and is compared as a set, so their order does not matter.
        HttpResponse<String> put = HTTP.send(HttpRequest.newBuilder(URI.create(root + "/ords/pets/pets/1"))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(405, put.statusCode());
        assertEquals(java.util.Set.of("GET", "DELETE"), java.util.Set.of(put.headers().firstValue("Allow").orElse("").split(", ")));
        // setHeader replaces the Content-Type rather than adding a second one, and text/plain
        // gives 415.
        assertEquals(415, HTTP.send(post.setHeader("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(document))
                .build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // The JSON Content-Type is restored so that the next failures come from the body alone.
        // The bodies tried are an empty body, a document with only openapi, and text that is not
        // JSON.
        post.setHeader("Content-Type", "application/json");
        for (String bad : new String[] { "", "{\"openapi\":\"3.0.0\"}", "not json" }) {
            assertEquals(400, HTTP.send(post.POST(HttpRequest.BodyPublishers.ofString(bad)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    @Test
    void openApiDocumentWithServerVariablesIsImported() throws Exception {
        // The server URL uses {host} and {zoo} variables, each with a default value.
        String document = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"zoo\"},\"servers\":[{\"url\":\"https://{host}/ords/{zoo}\","
                + "\"variables\":{\"host\":{\"default\":\"example.com\"},\"zoo\":{\"default\":\"zoo\"}}}],"
                + "\"paths\":{\"/animals\":{\"get\":{}}}}";
        // The extra arguments form one header name-value pair.
        HttpResponse<String> script = sendTo("POST", "open-api-catalog/", "application/json", document, "Authorization", SIGNED_IN);
        assertEquals(200, script.statusCode());
        // The expected script shows {zoo} replaced by its default in both the module name and the
        // prefix /ords/zoo/.
        assertTrue(script.body().contains("'zoo', '/ords/zoo/', 'PUBLISHED'"), script.body());
    }

    @Test
    void openApiDocumentDescribesAModuleOfTheRepository() throws Exception {
        // Module docs gets one template, emp/:id, with a GET whose source binds :id and :name, a
        // PUT block, and a header parameter X-Tag declared for the GET.
        sql("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) values (10, 'docs', '/docs/', 'PUBLISHED')");
        sql("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (100, 10, 'emp/:id')");
        sql("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                + " (1000, 100, 'GET', 'json/item', 'select * from emp where id = :id and name = :name'),"
                + " (1001, 100, 'PUT', 'plsql/block', 'begin update emp set name = :name where id = :id; end;')");
        sql("insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name, source_type,"
                + " access_method, param_type) values (1, 1000, 'X-Tag', 'tag', 'HEADER', 'IN', 'STRING')");
        String root = "http://127.0.0.1:" + URI.create(base).getPort() + "/open-api-catalog/";
        String v3 = get(root + "docs/");
        assertEquals(true, v3.startsWith("{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"ORDS generated API for docs\""), v3);
        // the binds of the source are implicit parameters, in the path when the template names them
        assertEquals(true, v3.contains("\"paths\":{\"/emp/{id}\":{\"get\":{\"parameters\":["
                + "{\"name\":\"id\",\"in\":\"path\",\"required\":true"), v3);
        assertEquals(true, v3.contains("{\"name\":\"name\",\"in\":\"query\""), v3);
        assertEquals(true, v3.contains("{\"name\":\"X-Tag\",\"in\":\"header\""), v3);
        // The request body refers to the shared docs_ITEM schema instead of inlining it.
        assertEquals(true, v3.contains("\"requestBody\":{\"content\":{\"application/json\":{\"schema\":"
                + "{\"$ref\":\"#/components/schemas/docs_ITEM\"}}}}"), v3);
        // An Accept header with version=2.0 selects the 2.0 form. In that form basePath is the
        // module prefix and schemas sit under definitions.
        HttpResponse<String> v2 = HTTP.send(HttpRequest.newBuilder(URI.create(root + "docs/"))
                .header("Accept", "application/vnd.oai.openapi+json;version=2.0").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(true, v2.body().startsWith("{\"swagger\":\"2.0\""), v2.body());
        assertEquals(true, v2.body().contains("\"basePath\":\"/docs/\""), v2.body());
        assertEquals(true, v2.body().contains("\"definitions\":{\"docs_ITEM\":{\"type\":\"object\",\"properties\":{\"name\""), v2.body());
        // A name that matches no module gives 404.
        assertEquals(404, HTTP.send(HttpRequest.newBuilder(URI.create(root + "nothing/")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void openApiDocumentDescribesAnEnabledTable() throws Exception {
        String root = "http://127.0.0.1:" + URI.create(base).getPort() + "/open-api-catalog/";
        // The enabled table's document is served at its alias staff with no module of its own.
        HttpResponse<String> v3 = HTTP.send(HttpRequest.newBuilder(URI.create(root + "staff/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, v3.statusCode());
        // The paths are the collection at /, the item at /{ID} keyed by the ID primary-key column,
        // and /batchload taking text/csv. The columns refer to shared schemas named after their
        // SQL types.
        assertEquals(true, v3.body().contains("\"paths\":{\"/\":{\"delete\":"), v3.body());
        assertEquals(true, v3.body().contains("\"/{ID}\":{\"delete\":{\"parameters\":[{\"name\":\"ID\",\"in\":\"path\","
                + "\"required\":true,\"schema\":{\"type\":\"string\"},\"description\":\"The primary key of the object: ID\"}]"), v3.body());
        assertEquals(true, v3.body().contains("\"/batchload\":{\"post\":{\"parameters\":[],\"requestBody\":{\"content\":{\"text/csv\""), v3.body());
        assertEquals(true, v3.body().contains("\"staff_ITEM\":{\"type\":\"object\",\"properties\":{\"id\":{\"$ref\":"
                + "\"#/components/schemas/NUMBER\"},\"name\":{\"$ref\":\"#/components/schemas/VARCHAR2\"}"), v3.body());
        // In the 2.0 form, the PUT takes ID as a path parameter and the row as a body parameter
        // named payload.
        String v2 = HTTP.send(HttpRequest.newBuilder(URI.create(root + "staff/"))
                .header("Accept", "application/vnd.oai.openapi+json;version=2.0").build(), HttpResponse.BodyHandlers.ofString()).body();
        assertEquals(true, v2.contains("\"put\":{\"consumes\":[\"application/json\"],\"parameters\":[{\"name\":\"ID\",\"in\":\"path\","
                + "\"type\":\"string\",\"required\":true,\"description\":\"The primary key of the object: ID\"},"
                + "{\"name\":\"payload\",\"in\":\"body\",\"schema\":{\"$ref\":\"#/definitions/staff_ITEM\"}}]"), v2);
    }

    /**
     * Sends a GET to an absolute URI and returns only the body, whatever the status.
     */
    private static String get(String uri) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Runs one statement against the shared database, for example to add metadata after startup.
     */
    private static void sql(String statement) throws Exception {
        ServeStarter.sql(database, statement);
    }

    @Test
    void privilegesOfModulesAndPathsRequireASignedInUser() throws Exception {
        // Each pair is a protected path and the body expected once signed in. /private/count is
        // protected at the module level and /hr/secret at the path level.
        for (String[] protectedResource : new String[][] { { "/private/count", "3\n" }, { "/hr/secret", "hidden\n" } }) {
            // /hr/ in base is replaced with the protected path, so the host and port stay the
            // same.
            URI uri = URI.create(base.replace("/hr/", protectedResource[0]));
            HttpResponse<String> anonymous = HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(401, anonymous.statusCode());
            HttpResponse<String> signedIn = HTTP.send(HttpRequest.newBuilder(uri).header("Authorization", SIGNED_IN).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(protectedResource[1], signedIn.body());
        }
    }

    @Test
    void signedInUserIsTheCurrentUserOfXmlAndDatabaseModules() throws Exception {
        // Adds a who template to vault, module 3, whose handler selects :current_user.
        sql("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (32, 3, 'who')");
        sql("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                + " (321, 32, 'GET', 'json/item', 'select :current_user who from dual')");
        // private/who is served from XML and vault/who from the database. Both report the
        // signed-in user hr.
        assertEquals("{\"who\":\"hr\"}", getFrom("private/who", "Authorization", SIGNED_IN).body());
        assertEquals("{\"who\":\"hr\"}", getFrom("vault/who", "Authorization", SIGNED_IN).body());
    }

    @Test
    void preHookRunsBeforeTheHandler() throws Exception {
        // hooked/ping answers pong until closed has a row. After that, hr_hook throws before the
        // handler runs and the request fails with 500.
        String ping = base.replace("/hr/", "/hooked/ping");
        assertEquals("pong\n", get(ping));
        sql("insert into closed values ('closed')");
        assertEquals(500, HTTP.send(HttpRequest.newBuilder(URI.create(ping)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
    }

    @Test
    void otherMethodsAndPathsAreRefused() throws Exception {
        // emp/ defines only GET, so DELETE gets 405 and Allow is exactly GET.
        HttpResponse<String> response = send("DELETE", "emp/");
        assertEquals(405, response.statusCode());
        assertEquals("GET", response.headers().firstValue("Allow").orElse(""));
        assertEquals(404, send("GET", "dept/").statusCode());
        // a module enabled by a setting that is not true answers nothing
        assertEquals("on\n", get(base.replace("/hr/", "/switched/on")));
        // switchedoff is enabled by a setting that is not true, so it answers 404.
        assertEquals(404, HTTP.send(HttpRequest.newBuilder(URI.create(base.replace("/hr/", "/switchedoff/on"))).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static HttpResponse<String> sendTo(String method, String path, String contentType, String body,
            String... headers) throws Exception {
        // Unlike send, the path is resolved against the server root, because /hr/ in base is
        // replaced by /. A null body sends no body, and a null contentType leaves the header out.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base.replace("/hr/", "/") + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // HttpRequest.Builder.headers throws IllegalArgumentException when given no values or an
        // odd number of values, so it is only called when pairs were passed.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A GET relative to the server root with no body and no Content-Type, and with optional header
     * name-value pairs.
     */
    private static HttpResponse<String> getFrom(String path, String... headers) throws Exception {
        return sendTo("GET", path, null, null, headers);
    }

    @Test
    void moduleHandlersAnswerTheirRowsPaged() throws Exception {
        // payroll's items_per_page of 2 gives two rows and a next link at offset=2. The self links
        // use the payroll prefix and the template.
        assertEquals("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"links\":[{\"rel\":\"self\",\"href\":\"/payroll/staff/1\"}]},"
                + "{\"id\":2,\"name\":\"Bob\",\"links\":[{\"rel\":\"self\",\"href\":\"/payroll/staff/2\"}]}],"
                + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"links\":[{\"rel\":\"self\",\"href\":\"/payroll/staff/\"},"
                + "{\"rel\":\"first\",\"href\":\"/payroll/staff/\"},{\"rel\":\"next\",\"href\":\"/payroll/staff/?offset=2\"}]}",
                getFrom("payroll/staff/").body());
        assertTrue(getFrom("payroll/staff/?offset=2").body().startsWith("{\"items\":[{\"id\":3,\"name\":\"Cy\""));
        // The item handler binds :id as declared by its INT URI parameter and answers the single
        // row with salary.
        assertEquals("{\"id\":2,\"name\":\"Bob\",\"salary\":2500}", getFrom("payroll/staff/2").body());
        assertEquals(404, getFrom("payroll/staff/9").statusCode());
        // draft is NOT_PUBLISHED, so its routes answer 404. payroll has no DELETE handler, so
        // DELETE gets 405.
        assertEquals(404, getFrom("draft/staff/").statusCode());
        assertEquals(405, sendTo("DELETE", "payroll/staff/2", null, null).statusCode());
    }

    @Test
    void linkTitleColumnMayBeNull() throws Exception {
        // The column named $staff[t] becomes a link with rel staff, and $title[t] gives that link
        // its title through the shared [t]. For id 2 the title is null, so the link has no title
        // field.
        sql("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (13, 1, 'titled/')");
        sql("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                + " (131, 13, 'GET', 'json/collection', 'select id, ''/payroll/staff/'' || id \"$staff[t]\","
                + " case when id = 1 then name end \"$title[t]\" from staff where id <= 2 order by id')");
        assertTrue(getFrom("payroll/titled/").body().startsWith("{\"items\":[{\"id\":1,\"links\":[{\"rel\":\"staff\","
                + "\"href\":\"/payroll/staff/1\",\"title\":\"Ann\"}]},"
                + "{\"id\":2,\"links\":[{\"rel\":\"staff\",\"href\":\"/payroll/staff/2\"}]}],\"hasMore\":false"));
    }

    @Test
    void protectedModulesAskForTheirPrivilege() throws Exception {
        // vault needs a privilege, so an anonymous request gets 401 and a signed-in one gets the
        // count.
        assertEquals(401, getFrom("vault/count").statusCode());
        assertEquals("{\"n\":3}", getFrom("vault/count", "Authorization", SIGNED_IN).body());
        // a signed-in database user holds the SQL Developer role, not the Teller role the privilege names
        assertEquals(403, getFrom("bank/count", "Authorization", SIGNED_IN).statusCode());
    }

    @Test
    void enabledTableAnswersItsRowsAndChangesThem() throws Exception {
        // Every column of the enabled table is returned, and each row gets a self link under
        // /staff/ built from its primary key.
        assertTrue(getFrom("staff/").body().startsWith("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"salary\":3000,\"links\":"
                + "[{\"rel\":\"self\",\"href\":\"/staff/1\"}]},"));
        String q = URLEncoder.encode("{\"name\":{\"$like\":\"B%\"}}", StandardCharsets.UTF_8);
        assertTrue(getFrom("staff/?q=" + q).body().startsWith("{\"items\":[{\"id\":2,\"name\":\"Bob\",\"salary\":2500,"
                + "\"links\":[{\"rel\":\"self\",\"href\":\"/staff/2\"}]}],\"hasMore\":false"));
        assertEquals("{\"id\":2,\"name\":\"Bob\",\"salary\":2500,\"links\":[{\"rel\":\"self\",\"href\":\"/staff/2\"}]}",
                getFrom("staff/2").body());
        assertEquals(404, getFrom("staff/9").statusCode());

        // POST creates row 4 and answers 201 with the stored row. Posting id 4 again breaks the
        // primary key and gives 400.
        HttpResponse<String> created = sendTo("POST", "staff/", "application/json", "{\"id\":4,\"name\":\"Dee\",\"salary\":1000}");
        assertEquals(201, created.statusCode());
        assertTrue(created.body().startsWith("{\"id\":4,\"name\":\"Dee\",\"salary\":1000"), created.body());
        assertEquals(400, sendTo("POST", "staff/", "application/json", "{\"id\":4,\"name\":\"Again\"}").statusCode());
        // PUT on an existing key updates the row and answers it. PUT on a key with no row gives
        // 404 rather than creating one.
        assertTrue(sendTo("PUT", "staff/4", "application/json", "{\"name\":\"Dora\",\"salary\":1100}").body()
                .startsWith("{\"id\":4,\"name\":\"Dora\",\"salary\":1100"));
        assertEquals(404, sendTo("PUT", "staff/44", "application/json", "{\"name\":\"Nobody\"}").statusCode());
        // DELETE of one key reports the count of removed rows. A later GET of that key gives 404.
        assertEquals("{\"rowsDeleted\":1}", sendTo("DELETE", "staff/4", null, null).body());
        assertEquals(404, getFrom("staff/4").statusCode());
    }

    @Test
    void enabledTableLoadsABatchAndDeletesWhatAFilterMatches() throws Exception {
        // The first CSV line names the columns, and the two data lines add ids 5 and 6, hence two
        // rows processed.
        HttpResponse<String> batch = sendTo("POST", "staff/batchload", "text/csv", "id,name,salary\n5,Eve,900\n6,Fay,800\n");
        assertEquals(200, batch.statusCode());
        assertTrue(batch.body().contains("Number of rows processed: 2"), batch.body());
        assertEquals("{\"id\":6,\"name\":\"Fay\",\"salary\":800,\"links\":[{\"rel\":\"self\",\"href\":\"/staff/6\"}]}",
                getFrom("staff/6").body());
        // The filter salary below 1000 matches only the two batch rows, 900 and 800. The seeded
        // salaries are 2500 and up, and row 4 was already deleted.
        String q = URLEncoder.encode("{\"salary\":{\"$lt\":1000}}", StandardCharsets.UTF_8);
        assertEquals("{\"rowsDeleted\":2}", sendTo("DELETE", "staff/?q=" + q, null, null).body());
        assertEquals(404, getFrom("staff/5").statusCode());
        // without a filter nothing is deleted
        assertEquals(400, sendTo("DELETE", "staff/", null, null).statusCode());
    }
}
