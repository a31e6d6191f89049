package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.Launcher;
import oracle.jdbc.stub.Server;

/**
 * REST modules defined in XML (the test module {@code oracle/dbtools/rest/test/hr.xml}, enabled by its
 * manifest's setting) served by {@code serve} on the database stand-in.
 */
class RestModulesTest {
    @TempDir
    static Path dir;
    static org.h2.tools.Server database;
    static Thread serve;
    static String base;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        database = Server.start(0, dir.toString());
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr"); Statement st = c.createStatement()) {
            st.execute("create table emp (id number(6) primary key, name varchar2(50))");
            st.execute("insert into emp values (1, 'Ann')");
            st.execute("insert into emp values (2, 'B,ob \"the\" 2nd')");
            st.execute("insert into emp values (3, 'Al')");
            st.execute("create table tags (v varchar2(10))");
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("pool.properties"), "db.hostname=127.0.0.1\ndb.port=" + database.getPort()
                + "\ndb.servicename=xe\ndb.username=hr\ndb.password=hr\nstandalone.http.port=" + port
                + "\nrest.test.modules=true\n");
        serve = new Thread(() -> Launcher.run("serve", "--config", dir.toString()));
        serve.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        base = "http://127.0.0.1:" + port + "/hr/";
    }

    @AfterAll
    static void stop() throws InterruptedException {
        serve.interrupt();
        serve.join(10000);
        database.stop();
    }

    private static HttpResponse<String> send(String method, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody())
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void csvQueryHandlerAnswersTheRowsEscaped() throws Exception {
        HttpResponse<String> response = send("GET", "emp/");
        assertEquals(200, response.statusCode());
        assertEquals("text/csv", response.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
        assertEquals("1,Ann\n2,\"B,ob \"\"the\"\" 2nd\"\n3,Al\n", response.body());
    }

    @Test
    void uriTemplateParameterIsBoundToTheQuery() throws Exception {
        assertEquals("3,Al\n", send("GET", "emp/3").body());
        // a value that is not of the parameter's type is the client's fault
        assertEquals(400, send("GET", "emp/x").statusCode());
    }

    @Test
    void filterObjectNarrowsTheRows() throws Exception {
        String q = URLEncoder.encode("{\"name\":{\"$like\":\"A%\"},\"$orderby\":{\"id\":\"desc\"}}", StandardCharsets.UTF_8);
        assertEquals("3,Al\n1,Ann\n", send("GET", "emp/?q=" + q).body());
        String bad = URLEncoder.encode("{\"name\":{\"$near\":1}}", StandardCharsets.UTF_8);
        assertEquals(400, send("GET", "emp/?q=" + bad).statusCode());
    }

    @Test
    void requestBodyFieldsHeadersAndImplicitParametersAreBound() throws Exception {
        HttpResponse<String> json = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/json").header("Accept-Language", "fr")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Ann\",\"n\":21}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("Ann 42 fr application/json\n", json.body());
        HttpResponse<String> form = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=Al&n=2")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("Al 4  application/x-www-form-urlencoded\n", form.body());
        HttpResponse<String> broken = HTTP.send(HttpRequest.newBuilder(URI.create(base + "greeting"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, broken.statusCode());
    }

    @Test
    void jsonCollectionIsPagedWithLinks() throws Exception {
        assertEquals("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/1\"}]},"
                + "{\"id\":2,\"name\":\"B,ob \\\"the\\\" 2nd\",\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/2\"}]}],"
                + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"links\":[{\"rel\":\"self\",\"href\":\"/hr/emps/\"},"
                + "{\"rel\":\"first\",\"href\":\"/hr/emps/\"},{\"rel\":\"next\",\"href\":\"/hr/emps/?offset=2\"}]}",
                send("GET", "emps/").body());
        String last = send("GET", "emps/?offset=2").body();
        assertEquals(true, last.startsWith("{\"items\":[{\"id\":3,\"name\":\"Al\""), last);
        assertEquals(true, last.contains("\"hasMore\":false,\"limit\":2,\"offset\":2,\"count\":1"), last);
        assertEquals(true, last.contains("{\"rel\":\"prev\",\"href\":\"/hr/emps/?offset=0\"}"), last);
        assertEquals(400, send("GET", "emps/?offset=-1").statusCode());
    }

    @Test
    void jsonItemIsTheFirstRowWithInlineJSON() throws Exception {
        assertEquals("{\"id\":1,\"name\":\"Ann\",\"doc\":{\"a\":[1,true]}}", send("GET", "emps/1").body());
        assertEquals(404, send("GET", "emps/9").statusCode());
    }

    @Test
    void feedKeysItemsByTheFirstColumnAndPagesByPageNumber() throws Exception {
        assertEquals("{\"items\":[{\"uri\":{\"$ref\":\"/hr/feed/1\"},\"id\":1,\"name\":\"Ann\"},"
                + "{\"uri\":{\"$ref\":\"/hr/feed/2\"},\"id\":2,\"name\":\"B,ob \\\"the\\\" 2nd\"}],"
                + "\"hasMore\":true,\"limit\":2,\"offset\":0,\"count\":2,\"first\":{\"$ref\":\"/hr/feed/\"},"
                + "\"next\":{\"$ref\":\"/hr/feed/?page=1\"}}", send("GET", "feed/").body());
        String second = send("GET", "feed/?page=1").body();
        assertEquals(true, second.contains("\"count\":1,\"first\":{\"$ref\":\"/hr/feed/\"},\"prev\":{\"$ref\":\"/hr/feed/?page=0\"}}"), second);
        assertEquals("{\"name\":\"Al\",\"id\":3}", send("GET", "one/3").body());
        assertEquals(404, send("GET", "one/4").statusCode());
    }

    @Test
    void entityTagIsTheDigestOfTheCollection() throws Exception {
        HttpResponse<String> first = send("GET", "tags/");
        String tag = first.headers().firstValue("ETag").orElse("");
        assertEquals(true, tag.matches("\"[0-9a-f]{64}\""), tag);
        assertEquals("", first.body());
        assertEquals(tag, send("GET", "tags/").headers().firstValue("ETag").orElse(""));
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr"); Statement st = c.createStatement()) {
            st.execute("insert into tags values ('x')");
        }
        assertEquals(false, tag.equals(send("GET", "tags/").headers().firstValue("ETag").orElse("")));
    }

    @Test
    void otherMethodsAndPathsAreRefused() throws Exception {
        HttpResponse<String> response = send("DELETE", "emp/");
        assertEquals(405, response.statusCode());
        assertEquals("GET", response.headers().firstValue("Allow").orElse(""));
        assertEquals(404, send("GET", "dept/").statusCode());
    }
}
