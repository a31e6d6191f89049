/*
 * Runs the Mongo wire listener end to end. A database server is started in a temporary directory,
 * then the serve command is launched with a config line that sets the listener's port. The tests
 * reach the listener either through the MongoDB Java driver or through raw wire messages built by
 * hand. The static fields hold the server, the serve thread, the port and a signed-in admin
 * client, all shared by every test, so start must run before any test and stop tears them down in
 * reverse. Each test writes to its own collections, so counts such as 3 or 150 do not depend on
 * test order.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import oracle.dbtools.http.ServeStarter;
import oracle.jdbc.stub.Server;

/**
 * The Mongo wire listener as {@code serve --config DIR} starts it, on the database stand-in, used through the
 * MongoDB Java driver.
 */
class MongoListenerTest {
    @TempDir
    static Path dir;
    static org.h2.tools.Server database;
    static Thread serve;
    static int port;
    static MongoClient admin;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("oracle.ml.version_check", "false");
        database = Server.start(0, dir.toString());
        // The connection is opened and closed at once; only its effect on the database matters, so
        // the try body is empty.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + database.getPort() + "/xe",
                "hr", "hr")) {
            // the first user of the database owns it
        }
        int http;
        // Both sockets are open at the same time while their ports are read, so the HTTP port and
        // the listener port differ; both are released at the end of the try so serve can bind
        // them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            http = a.getLocalPort();
            port = b.getLocalPort();
        }
        // The config text names the same port that client() connects to.
        serve = ServeStarter.serve(dir, database.getPort(), http, "mongo.port=" + port + "\n", port);
        // Signs in as hr with the PLAIN mechanism; tests that need write access use this shared
        // client.
        admin = client("hr:hr@", "?authMechanism=PLAIN");
    }

    static MongoClient client(String credentials, String options) {
        return MongoClients.create("mongodb://" + credentials + "127.0.0.1:" + port + "/" + options
                + (options.contains("?") ? "&" : "?") + "retryWrites=false&serverSelectionTimeoutMS=5000");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // The driver client is closed while the listener still runs; then the serve thread is
        // interrupted and given up to ten seconds to finish before the database under it is
        // stopped.
        admin.close();
        serve.interrupt();
        serve.join(10000);
        database.stop();
    }

    @Test
    void handshakeAndServerCommands() {
        try (MongoClient anonymous = client("", "")) {
            Document hello = anonymous.getDatabase("admin").runCommand(new Document("hello", 1));
            assertEquals(Boolean.TRUE, hello.get("isWritablePrimary"));
            assertEquals(1.0, anonymous.getDatabase("admin").runCommand(new Document("ping", 1)).get("ok"));
            assertTrue(anonymous.getDatabase("admin").runCommand(new Document("buildInfo", 1)).getString("version")
                    .startsWith("6."));
            Document commands = anonymous.getDatabase("admin").runCommand(new Document("listCommands", 1))
                    .get("commands", Document.class);
            assertTrue(commands.containsKey("find") && commands.containsKey("createIndexes"));
            // An anonymous client can run the server commands above, but a write is refused with
            // 3052, the same code the read-only user gets later.
            MongoCommandException e = assertThrows(MongoCommandException.class,
                    () -> anonymous.getDatabase("shop").getCollection("items").insertOne(new Document("a", 1)));
            assertEquals(3052, e.getErrorCode());
        }
    }

    @Test
    void insertFindUpdateDelete() {
        MongoCollection<Document> items = admin.getDatabase("shop").getCollection("items");
        ObjectId id = new ObjectId();
        items.insertOne(new Document("_id", id).append("name", "pen").append("qty", 5).append("tags", List.of("a", "b")));
        items.insertMany(List.of(new Document("name", "ink").append("qty", 50), new Document("name", "cap").append("qty", 1)));
        assertEquals("pen", items.find(Filters.eq("_id", id)).first().getString("name"));
        List<String> names = new ArrayList<>();
        // qty > 2 keeps pen (5) and ink (50) and drops cap (1); descending order puts ink first.
        items.find(Filters.gt("qty", 2)).sort(Sorts.descending("qty")).forEach(d -> names.add(d.getString("name")));
        assertEquals(List.of("ink", "pen"), names);
        // cap goes from 1 to 10 through $inc 9, as the next line reads back.
        assertEquals(1, items.updateOne(Filters.eq("name", "cap"), Updates.inc("qty", 9)).getModifiedCount());
        assertEquals(10, items.find(Filters.eq("name", "cap")).first().getInteger("qty"));
        assertEquals(3, items.countDocuments());
        // Only the shape of the explain output is checked: queryPlanner.winningPlan must hold a
        // plan key.
        Document plan = items.find(Filters.eq("name", "ink")).explain();
        assertTrue(plan.get("queryPlanner", Document.class).get("winningPlan", Document.class).containsKey("plan"));
        // qty < 20 matches pen (5) and cap (10), but deleteOne removes just one of them, so the
        // count goes from 3 to 2.
        assertEquals(1, items.deleteOne(Filters.lt("qty", 20)).getDeletedCount());
        assertEquals(2, items.countDocuments());
    }

    @Test
    void collectionsAndDatabases() {
        MongoDatabase db = admin.getDatabase("catalog");
        db.createCollection("books");
        // Creating a collection that already exists is an error with code 3024, not a no-op.
        MongoCommandException dup = assertThrows(MongoCommandException.class, () -> db.createCollection("books"));
        assertEquals(3024, dup.getErrorCode());
        assertTrue(db.listCollectionNames().into(new ArrayList<>()).contains("books"));
        assertTrue(admin.listDatabaseNames().into(new ArrayList<>()).contains("catalog"));
        db.getCollection("books").createIndex(new Document("title", 1));
        // Two indexes: the one on _id and the one on title just created.
        assertEquals(2, db.getCollection("books").listIndexes().into(new ArrayList<>()).size());
        db.getCollection("books").drop();
        assertFalse(db.listCollectionNames().into(new ArrayList<>()).contains("books"));
        db.getCollection("books").drop(); // "ns not found" is not an error for the driver
        MongoCollection<Document> isbn = db.getCollection("isbn");
        isbn.createIndex(new Document("isbn", 1), new com.mongodb.client.model.IndexOptions().unique(true));
        // The third document lacks isbn, so it does not clash with the unique index.
        isbn.insertMany(List.of(new Document("isbn", "1-2"), new Document("isbn", "3-4"), new Document("title", "x")));
        assertEquals(11000, assertThrows(com.mongodb.MongoWriteException.class, // duplicate key, as for a second _id
                () -> isbn.insertOne(new Document("isbn", "1-2"))).getError().getCode());
        // An update that would turn 3-4 into the existing 1-2 is refused just like the insert.
        assertThrows(com.mongodb.MongoWriteException.class,
                () -> isbn.updateOne(Filters.eq("isbn", "3-4"), Updates.set("isbn", "1-2")));
        isbn.insertOne(new Document("title", "y")); // documents without the value are not indexed
        // Four documents: the three inserted together plus the second one without isbn.
        assertEquals(4, isbn.countDocuments());
        db.drop();
        assertFalse(admin.listDatabaseNames().into(new ArrayList<>()).contains("catalog"));
    }

    @Test
    void aggregateCountDistinctAndBatches() {
        MongoCollection<Document> sales = admin.getDatabase("shop").getCollection("sales");
        List<Document> docs = new ArrayList<>();
        // region is east for each n divisible by 3 (0, 3, ..., 147), which gives 50 east and 100
        // west.
        for (int i = 0; i < 150; i++) {
            docs.add(new Document("n", i).append("region", i % 3 == 0 ? "east" : "west"));
        }
        sales.insertMany(docs);
        assertEquals(150, sales.estimatedDocumentCount());
        assertEquals(50, sales.countDocuments(Filters.eq("region", "east")));
        assertEquals(List.of("east", "west"), sales.distinct("region", String.class).into(new ArrayList<>()));
        // Only n 0 to 5 pass $match. East sums 0 + 3 = 3 and west sums 1 + 2 + 4 + 5 = 12, and
        // $sort on _id puts east first.
        List<Document> groups = sales.aggregate(List.of(new Document("$match", new Document("n", new Document("$lt", 6))),
                new Document("$group", new Document("_id", "$region").append("total", new Document("$sum", "$n"))),
                new Document("$sort", new Document("_id", 1)))).into(new ArrayList<>());
        assertEquals(List.of(new Document("_id", "east").append("total", 3), new Document("_id", "west").append("total", 12)),
                groups);
        // more than one batch: the rest comes through getMore
        assertEquals(150, sales.find().batchSize(40).into(new ArrayList<>()).size());
        // Thirty documents (n 0 to 29) in batches of 4 arrive as a first batch plus seven getMore
        // calls.
        assertEquals(30, sales.aggregate(List.of(new Document("$match", new Document("n", new Document("$lt", 30)))))
                .batchSize(4).into(new ArrayList<>()).size());
        MongoCollection<Document> orders = admin.getDatabase("shop").getCollection("orders");
        orders.insertMany(List.of(new Document("_id", 1).append("items", List.of("a", "b", "c")),
                new Document("_id", 2).append("items", List.of("d"))));
        // $unwind emits one document per array element and keeps the parent _id: order 1 yields a,
        // b and c and order 2 yields d, so the third result still has _id 1.
        List<Document> unwound = orders.aggregate(List.of(new Document("$unwind", "$items"))).into(new ArrayList<>());
        assertEquals(List.of("a", "b", "c", "d"), unwound.stream().map(d -> d.getString("items")).toList());
        assertEquals(1, unwound.get(2).getInteger("_id"));
        // a $project that only excludes fields
        assertEquals(List.of(new Document("n", 0)), sales.aggregate(List.of(new Document("$match", new Document("n", 0)),
                new Document("$project", new Document("_id", 0).append("region", 0)))).into(new ArrayList<>()));
    }

    @Test
    void usersSignInWithScram() {
        MongoDatabase db = admin.getDatabase("lib");
        db.getCollection("shelf").insertOne(new Document("a", 1));
        // The user is created in lib with the read role; the client below names lib as its path,
        // which the driver uses as the auth source, and uses SCRAM because no mechanism is given.
        db.runCommand(new Document("createUser", "reader").append("pwd", "secret").append("roles", List.of("read")));
        try (MongoClient reader = client("reader:secret@", "lib")) {
            MongoCollection<Document> shelf = reader.getDatabase("lib").getCollection("shelf");
            assertEquals(1, shelf.find().first().getInteger("a"));
            // The read role lets find through, but insert fails with the same 3052 an anonymous
            // client gets.
            assertEquals(3052, assertThrows(MongoCommandException.class, () -> shelf.insertOne(new Document("a", 2)))
                    .getErrorCode());
        }
        try (MongoClient wrong = client("reader:nope@", "lib")) {
            // A wrong password surfaces from the driver as some RuntimeException, so the exact
            // type is not pinned down.
            assertThrows(RuntimeException.class, () -> wrong.getDatabase("lib").getCollection("shelf").find().first());
        }
        // Granting adds to the user's roles: read stays and readWrite joins, as the sorted list
        // below shows.
        db.runCommand(new Document("grantRolesToUser", "reader").append("roles", List.of("readWrite")));
        // After the password change, the next client signs in with the new one and may now insert.
        db.runCommand(new Document("updateUser", "reader").append("pwd", "other"));
        Document info = db.runCommand(new Document("usersInfo", "reader")).getList("users", Document.class).get(0);
        assertEquals(List.of("read", "readWrite"), info.getList("roles", Document.class).stream()
                .map(r -> r.getString("role")).sorted().toList());
        try (MongoClient writer = client("reader:other@", "lib")) {
            writer.getDatabase("lib").getCollection("shelf").insertOne(new Document("a", 2));
        }
        db.runCommand(new Document("dropUser", "reader"));
        assertTrue(db.runCommand(new Document("usersInfo", "reader")).getList("users", Document.class).isEmpty());
        // After dropUser, the last working password no longer signs in.
        try (MongoClient gone = client("reader:other@", "lib")) {
            assertThrows(RuntimeException.class, () -> gone.getDatabase("lib").getCollection("shelf").find().first());
        }
    }

    /**
     * Returns the _id values matched by filter, sorted ascending, so each assertion can compare a
     * plain list whatever order the listener returns.
     */
    private static List<Object> ids(MongoCollection<Document> c, org.bson.conversions.Bson filter) {
        List<Object> ids = new ArrayList<>();
        c.find(filter).sort(Sorts.ascending("_id")).forEach(d -> ids.add(d.get("_id")));
        return ids;
    }

    @Test
    void filterOperators() {
        MongoCollection<Document> c = admin.getDatabase("qbe").getCollection("things");
        // n has a different type in each document: int 1, double 2.5 and the string "3". when is
        // set only on 1 and 3, items only on 3, and sub only on 1 and 2.
        c.insertMany(List.of(
                new Document("_id", 1).append("name", "Alpha").append("n", 1).append("tags", List.of("x", "y"))
                        .append("sub", new Document("k", 10)).append("when", new java.util.Date(1000)),
                new Document("_id", 2).append("name", "beta").append("n", 2.5).append("tags", List.of("y"))
                        .append("sub", new Document("k", 20)),
                new Document("_id", 3).append("name", "gamma").append("n", "3").append("items",
                        List.of(new Document("q", 1), new Document("q", 5))).append("when", new java.util.Date(5000))));
        // The numeric range skips the string "3", and 1 is not greater than 1, so only 2.5 falls
        // in (1, 3].
        assertEquals(List.of(2), ids(c, Filters.and(Filters.gt("n", 1), Filters.lte("n", 3))));
        assertEquals(List.of(1, 3), ids(c, Filters.in("name", "Alpha", "gamma")));
        // $nin keeps every document whose name is not listed, here beta and gamma.
        assertEquals(List.of(2, 3), ids(c, Filters.nin("name", "Alpha")));
        assertEquals(List.of(3), ids(c, Filters.exists("items")));
        assertEquals(List.of(1, 2), ids(c, Filters.exists("items", false)));
        // The case-insensitive ^[ab] matches Alpha and beta but not gamma.
        assertEquals(List.of(1, 2), ids(c, Filters.regex("name", "^[ab]", "i")));
        // Equality on an array field matches any element, and both tag lists contain y.
        assertEquals(List.of(1, 2), ids(c, Filters.eq("tags", "y")));
        assertEquals(List.of(1), ids(c, Filters.all("tags", "x", "y")));
        // $size 2 matches only the list [x, y].
        assertEquals(List.of(1), ids(c, Filters.size("tags", 2)));
        assertEquals(List.of(2), ids(c, Filters.eq("sub.k", 20)));
        assertEquals(List.of(3), ids(c, Filters.elemMatch("items", Filters.gt("q", 3))));
        // $type string picks document 3, whose n is the string "3".
        assertEquals(List.of(1, 3), ids(c, Filters.or(Filters.eq("_id", 1), Filters.type("n", "string"))));
        assertEquals(List.of(2), ids(c, Filters.nor(Filters.eq("_id", 1), Filters.eq("_id", 3))));
        assertEquals(List.of(3), ids(c, Filters.gt("when", new java.util.Date(2000))));
        // $ne also matches a document without the field, so 3, which has no sub, is included.
        assertEquals(List.of(2, 3), ids(c, Filters.ne("sub.k", 10)));
        assertEquals(List.of(2), ids(c, Filters.in("_id", 2)));
        // $not inverts the regex, so only gamma remains.
        assertEquals(List.of(3), ids(c, Filters.not(Filters.regex("name", "^[ab]", "i"))));
        // a top-level $and beside regular expressions on two fields
        assertEquals(List.of(2), ids(c, new Document("$and", List.of(Filters.gt("_id", 1)))
                .append("name", java.util.regex.Pattern.compile("a")).append("tags", java.util.regex.Pattern.compile("y"))));
        // a range on a string _id with a sort on another field
        MongoCollection<Document> keyed = admin.getDatabase("qbe").getCollection("keyed");
        // _id a, b and c carry n 2, 1 and 3. _id > a keeps b (n 1) and c (n 3), and the sort on n
        // puts b first.
        keyed.insertMany(List.of(new Document("_id", "a").append("n", 2), new Document("_id", "b").append("n", 1),
                new Document("_id", "c").append("n", 3)));
        List<Object> byN = new ArrayList<>();
        keyed.find(Filters.gt("_id", "a")).sort(Sorts.ascending("n")).forEach(d -> byN.add(d.get("_id")));
        assertEquals(List.of("b", "c"), byN);
        // A $where filter is rejected with a message containing "invalid filter" instead of being
        // evaluated.
        MongoCommandException e = assertThrows(MongoCommandException.class,
                () -> c.find(Filters.where("this.n > 1")).first());
        assertTrue(e.getErrorMessage().contains("invalid filter"));
    }

    @Test
    void updateOperatorsAndFindAndModify() {
        MongoCollection<Document> c = admin.getDatabase("upd").getCollection("docs");
        c.insertOne(new Document("_id", "a").append("n", 1).append("list", List.of(1, 2, 3)).append("old", "x")
                .append("grades", List.of(80, 95)));
        // Applied as one update: n becomes 1 * 10 = 10, list gains 4 and loses 1 to give [2, 3,
        // 4], old is removed, and s is set and then renamed to t, so only t remains.
        c.updateOne(Filters.eq("_id", "a"), Updates.combine(Updates.set("s", "v"), Updates.unset("old"),
                Updates.mul("n", 10), Updates.push("list", 4), Updates.pull("list", 1), Updates.rename("s", "t")));
        Document d = c.find(Filters.eq("_id", "a")).first();
        assertEquals(10, d.getInteger("n"));
        assertEquals(List.of(2, 3, 4), d.getList("list", Integer.class));
        assertEquals("v", d.getString("t"));
        assertFalse(d.containsKey("old") || d.containsKey("s"));
        // The positional $ points at the first grades element that met >= 90, which is 95 at index
        // 1, so that element becomes 99.
        c.updateOne(new Document("_id", "a").append("grades", new Document("$gte", 90)), Updates.set("grades.$", 99));
        assertEquals(List.of(80, 99), c.find().first().getList("grades", Integer.class));
        // ReturnDocument.AFTER returns the document after the increment, 10 + 5 = 15.
        Document after = c.findOneAndUpdate(Filters.eq("_id", "a"), Updates.inc("n", 5),
                new com.mongodb.client.model.FindOneAndUpdateOptions()
                        .returnDocument(com.mongodb.client.model.ReturnDocument.AFTER));
        assertEquals(15, after.getInteger("n"));
        // No document has _id b, so the upsert inserts one and getUpsertedId is set; the ternary
        // turns that into 1.
        assertEquals(1, c.updateOne(Filters.eq("_id", "b"), Updates.set("n", 1),
                new com.mongodb.client.model.UpdateOptions().upsert(true)).getUpsertedId() == null ? 0 : 1);
        assertEquals(2, c.countDocuments());
        // an upsert whose match the update leaves as it is adds no document
        c.updateOne(Filters.eq("t", "v"), Updates.addToSet("list", 3),
                new com.mongodb.client.model.UpdateOptions().upsert(true));
        // The filter t = v already matches document a, and its list already holds 3, so neither
        // update inserts anything and the count stays 2.
        c.updateMany(Filters.eq("t", "v"), Updates.addToSet("list", 3),
                new com.mongodb.client.model.UpdateOptions().upsert(true));
        assertEquals(2, c.countDocuments());
        c.updateOne(Filters.eq("_id", "b"), Updates.set("o", new Document("grades", List.of(70, 91))));
        // The positional path also works inside a subdocument: o.grades [70, 91] becomes [70, 99].
        c.updateOne(new Document("_id", "b").append("o.grades", new Document("$gte", 90)), Updates.set("o.grades.$", 99));
        assertEquals(List.of(70, 99), c.find(Filters.eq("_id", "b")).first().get("o", Document.class)
                .getList("grades", Integer.class));
        // $max, $min and $mul create a field the document lacks
        c.updateOne(Filters.eq("_id", "b"), Updates.combine(Updates.max("hi", 7), Updates.min("lo", 3), Updates.mul("m", 2)));
        Document b = c.find(Filters.eq("_id", "b")).first();
        // $mul on a missing field stores 0, not the factor 2, so the expected values are 7, 3 and
        // 0.
        assertEquals(List.of(7, 3, 0), List.of(b.get("hi"), b.get("lo"), b.get("m")));
        // $push with $each turns [2, 3, 4] into [2, 3, 4, 5, 6], then slice -2 keeps only the last
        // two.
        c.updateOne(Filters.eq("_id", "a"), Updates.pushEach("list", List.of(5, 6),
                new com.mongodb.client.model.PushOptions().slice(-2)));
        assertEquals(List.of(5, 6), c.find(Filters.eq("_id", "a")).first().getList("list", Integer.class));
        // a projection with a boolean and a field the document lacks
        assertEquals(new Document("_id", "a").append("n", 15), c.findOneAndUpdate(Filters.eq("_id", "a"),
                Updates.inc("n", 1), new com.mongodb.client.model.FindOneAndUpdateOptions()
                        .projection(new Document("n", true).append("none", 1))));
        // t holds the string v, so $inc on it fails with write error 3009.
        com.mongodb.MongoWriteException bad = assertThrows(com.mongodb.MongoWriteException.class,
                () -> c.updateOne(Filters.eq("_id", "a"), Updates.inc("t", 1)));
        assertEquals(3009, bad.getError().getCode());
    }

    @Test
    void unknownCommandsAndTheParameterThatHidesThem() {
        MongoDatabase a = admin.getDatabase("admin");
        // An unknown command fails with 1304 while unsupportedCommandError is on.
        assertEquals(1304, assertThrows(MongoCommandException.class,
                () -> a.runCommand(new Document("noSuchCommand", 1))).getErrorCode());
        a.runCommand(new Document("setParameter", 1).append("unsupportedCommandError", false));
        try {
            // With the parameter off, the same unknown command answers ok: 1.
            assertEquals(1.0, a.runCommand(new Document("noSuchCommand", 1)).get("ok"));
        } finally {
            // The parameter is restored in finally so the other tests sharing the listener still
            // see unknown commands fail.
            a.runCommand(new Document("setParameter", 1).append("unsupportedCommandError", true));
        }
    }

    private static byte[] bson(String json) {
        // Parses the JSON text into BSON and copies the buffer's remaining bytes, which are the
        // whole encoded document starting with its own int32 length.
        org.bson.ByteBuf raw = org.bson.RawBsonDocument.parse(json).getByteBuffer();
        byte[] bytes = new byte[raw.remaining()];
        raw.get(bytes);
        return bytes;
    }

    /** Writes a legacy message: header (opcode), int32 flags, the namespace, then the rest. */
    private static void legacy(Socket s, int opCode, String ns, byte[]... parts) throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(ns.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // The zero byte ends the namespace as a C string, as the legacy formats require.
        body.write(0);
        for (byte[] p : parts) {
            body.write(p);
        }
        // The 20 fixed bytes are the 16-byte standard header (messageLength, requestID,
        // responseTo, opCode) plus the int32 flags.
        java.nio.ByteBuffer msg = java.nio.ByteBuffer.allocate(20 + body.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // requestID is always 7, which is why reply() expects responseTo to be 7.
        msg.putInt(msg.capacity()).putInt(7).putInt(0).putInt(opCode).putInt(0).put(body.toByteArray());
        s.getOutputStream().write(msg.array());
    }

    /** Reads an OP_REPLY to request 7; returns its documents. */
    private static List<org.bson.RawBsonDocument> reply(Socket s) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
        byte[] len = new byte[4];
        in.readFully(len);
        // The length prefix counts its own four bytes, so 4 is subtracted for the bytes still to
        // read.
        java.nio.ByteBuffer reply = java.nio.ByteBuffer.allocate(
                java.nio.ByteBuffer.wrap(len).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() - 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        in.readFully(reply.array());
        // Skips the listener's requestID.
        reply.getInt();
        assertEquals(7, reply.getInt()); // responseTo
        assertEquals(1, reply.getInt()); // OP_REPLY
        // Skips responseFlags, the int64 cursor id and startingFrom; the int32 after them is the
        // number of documents returned.
        reply.getInt();
        reply.getLong();
        reply.getInt();
        int n = reply.getInt();
        List<org.bson.RawBsonDocument> docs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each document starts with its own int32 size, read without moving the position; the
            // document is wrapped in place in the array, and then the position jumps past it.
            int size = reply.getInt(reply.position());
            docs.add(new org.bson.RawBsonDocument(reply.array(), reply.position(), size));
            reply.position(reply.position() + size);
        }
        return docs;
    }

    private static byte[] int32(int... values) {
        // Writes the values as little-endian int32s, the byte order of the wire protocol.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 * values.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /** The legacy messages: OP_QUERY on admin.$cmd and on a collection (answered by OP_REPLY), OP_INSERT. */
    @Test
    void legacyMessages() throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // OP_QUERY (opcode 2004) on admin.$cmd with skip 0 and numberToReturn -1, answered by
            // one OP_REPLY document.
            legacy(s, 2004, "admin.$cmd", int32(0, -1), bson("{isMaster: 1}"));
            assertEquals(Boolean.TRUE, reply(s).get(0).getBoolean("ismaster").getValue());
            // Signs the raw connection in with SASL PLAIN as the admin's user, because an
            // anonymous connection cannot write; the reply is not checked.
            command(s, org.bson.BsonDocument.parse("{saslStart: 1, mechanism: 'PLAIN', $db: 'admin'}")
                    .append("payload", new org.bson.BsonBinary("\0hr\0hr".getBytes())));
            // OP_INSERT (opcode 2002) gets no reply, so the query can be sent right after it.
            legacy(s, 2002, "old.c", bson("{_id: 1, n: 1}"), bson("{_id: 2, n: 5}"), bson("{_id: 3, n: 9}"));
            // Skip 0 and numberToReturn 0 with n > 2 on old.c: documents 2 and 3 come back, with n
            // 5 first.
            legacy(s, 2004, "old.c", int32(0, 0), bson("{n: {$gt: 2}}"));
            List<org.bson.RawBsonDocument> docs = reply(s);
            assertEquals(2, docs.size());
            assertEquals(5, docs.get(0).getInt32("n").getValue());
        }
    }

    /** Sends one OP_MSG command on the socket and returns the reply's body. */
    static org.bson.BsonDocument command(Socket s, org.bson.BsonDocument cmd) throws IOException {
        org.bson.io.BasicOutputBuffer body = new org.bson.io.BasicOutputBuffer();
        // Encodes cmd into a byte buffer with the BSON codec, giving the bytes of one document.
        new org.bson.codecs.BsonDocumentCodec().encode(new org.bson.BsonBinaryWriter(body), cmd,
                org.bson.codecs.EncoderContext.builder().build());
        byte[] doc = body.toByteArray();
        // OP_MSG is the 16-byte header with requestID 1 and opCode 2013, an int32 flagBits of 0, a
        // kind-0 section byte, and then the body document.
        java.nio.ByteBuffer msg = java.nio.ByteBuffer.allocate(16 + 4 + 1 + doc.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        msg.putInt(msg.capacity()).putInt(1).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(doc);
        s.getOutputStream().write(msg.array());
        java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] reply = new byte[java.nio.ByteBuffer.wrap(len).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() - 4];
        in.readFully(reply);
        // The four length bytes are already consumed, so the reply array holds the 12 remaining
        // header bytes, 4 flag bytes and the kind byte; the body starts at 17 and is taken as the
        // rest of the reply.
        return new org.bson.RawBsonDocument(reply, 12 + 4 + 1, reply.length - 17);
    }

    @Test
    void transactionsCommitAndAbort() throws IOException {
        MongoCollection<Document> t = admin.getDatabase("txn").getCollection("t");
        t.insertOne(new Document("_id", 0));
        // One logical session id is shared by both transactions, each under its own txnNumber, 1
        // and then 2.
        org.bson.BsonDocument lsid = new org.bson.BsonDocument("id", new org.bson.BsonBinary(java.util.UUID.randomUUID()));
        try (Socket s = new Socket("127.0.0.1", port)) {
            command(s, org.bson.BsonDocument.parse("{saslStart: 1, mechanism: 'PLAIN', $db: 'admin'}")
                    .append("payload", new org.bson.BsonBinary("\0hr\0hr".getBytes())));
            // Round 1 inserts _id 1 and commits, and round 2 inserts _id 2 and aborts.
            for (long txn = 1; txn <= 2; txn++) {
                org.bson.BsonDocument ins = org.bson.BsonDocument.parse("{insert: 't', $db: 'txn', autocommit: false,"
                        + " startTransaction: true}").append("documents", new org.bson.BsonArray(List.of(
                        new org.bson.BsonDocument("_id", new org.bson.BsonInt64(txn))))).append("lsid", lsid)
                        .append("txnNumber", new org.bson.BsonInt64(txn));
                // Inside the transaction, the insert reports one document written.
                assertEquals(1, command(s, ins).getInt32("n").getValue());
                assertEquals(txn, t.countDocuments()); // the transaction's insert is not seen before it ends
                // The end command names the same lsid and txnNumber as the insert, with autocommit
                // false.
                org.bson.BsonDocument end = new org.bson.BsonDocument(txn == 1 ? "commitTransaction" : "abortTransaction",
                        new org.bson.BsonInt32(1)).append("$db", new org.bson.BsonString("admin")).append("lsid", lsid)
                        .append("txnNumber", new org.bson.BsonInt64(txn)).append("autocommit", org.bson.BsonBoolean.FALSE);
                assertEquals(1.0, command(s, end).getNumber("ok").doubleValue());
            }
            // Only _id 0 and the committed 1 remain. The committed id was sent as a BsonInt64, so
            // it reads back as the Long 1L, while the driver's 0 is an Integer.
            assertEquals(List.of(0, 1L), ids(t, new Document()));
            // A find on the same session that names txnNumber 9 without startTransaction, after
            // the session's last transaction was 2, is answered with error code 3036.
            org.bson.BsonDocument stale = command(s, org.bson.BsonDocument.parse("{find: 't', $db: 'txn', autocommit: false}")
                    .append("lsid", lsid).append("txnNumber", new org.bson.BsonInt64(9)));
            assertEquals(3036, stale.getInt32("code").getValue());
        }
    }
}
