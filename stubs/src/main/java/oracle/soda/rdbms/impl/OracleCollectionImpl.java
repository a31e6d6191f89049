/*
 * Stand-in for oracle.soda.rdbms.impl.OracleCollectionImpl: a SODA collection kept in a table of the stand-in
 * database (see OracleDatabaseImpl); writes are SQL, reads are evaluated by OracleOperationBuilderImpl.
 */
package oracle.soda.rdbms.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

public class OracleCollectionImpl implements OracleCollection, OracleCollectionAdmin {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());
    private static final int ORA_UNIQUE_CONSTRAINT = 1;

    final OracleDatabaseImpl db;
    final String name;
    final CollectionDescriptor descriptor;
    final String table;
    final String keyColumn;
    final String contentColumn;

    OracleCollectionImpl(OracleDatabaseImpl db, String name, OracleJsonObject metadata) {
        this.db = db;
        this.name = name;
        this.descriptor = new CollectionDescriptor(metadata);
        this.table = OracleDatabaseImpl.quote(name);
        this.keyColumn = OracleDatabaseImpl.quote(OracleDatabaseImpl.column(metadata, "keyColumn", "ID"));
        this.contentColumn = OracleDatabaseImpl.quote(OracleDatabaseImpl.column(metadata, "contentColumn", "DATA"));
    }

    @Override
    public OracleCollectionAdmin admin() {
        return this;
    }

    @Override
    public OracleOperationBuilder find() {
        return new OracleOperationBuilderImpl(this);
    }

    boolean binary() {
        return descriptor.hasJsonType() || descriptor.hasBinaryFormat();
    }

    /** The content as the collection stores it: a binary image, or JSON text. */
    byte[] stored(OracleDocument doc) {
        OracleDocumentImpl d = (OracleDocumentImpl) doc;
        if (d.getContent() == null || d.isBinary() == binary()) {
            return d.getContent();
        }
        return binary() ? OracleJsonTree.encode(d.tree()) : d.getContentAsString().getBytes(StandardCharsets.UTF_8);
    }

    OracleDocumentImpl document(String key, byte[] content) {
        return new OracleDocumentImpl(key, content, binary());
    }

    /** The document's key: its own, else its "_id", else a new object id (24 hex digits). */
    private String keyOf(OracleDocument doc, byte[] content) {
        if (doc.getKey() != null) {
            return doc.getKey();
        }
        OracleJsonValue tree = binary() ? OracleJsonTree.decode(ByteBuffer.wrap(content)) : ((OracleDocumentImpl) doc).tree();
        OracleJsonValue id = tree.getOracleJsonType() == OracleJsonValue.OracleJsonType.OBJECT
                ? tree.asJsonObject().get("_id") : null;
        if (id != null && id.getOracleJsonType() != OracleJsonValue.OracleJsonType.OBJECT
                && id.getOracleJsonType() != OracleJsonValue.OracleJsonType.ARRAY) {
            return Qbe.keyString(id);
        }
        byte[] oid = new byte[12];
        RANDOM.nextBytes(oid);
        ByteBuffer.wrap(oid).putInt(0, (int) (System.currentTimeMillis() / 1000)).putInt(8, COUNTER.incrementAndGet());
        return ByteArray.rawToLowerHex(oid);
    }

    static String newVersion() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    static OracleException error(SQLException e) {
        if ("23505".equals(e.getSQLState())) {
            return new OracleException(new SQLException("ORA-00001: unique constraint violated: " + e.getMessage(),
                    "23000", ORA_UNIQUE_CONSTRAINT, e));
        }
        return new OracleException(e);
    }

    @Override
    public void insert(OracleDocument doc) throws OracleException {
        insertAndGet(doc);
    }

    @Override
    public void insert(Iterator<OracleDocument> docs) throws OracleException {
        while (docs.hasNext()) {
            insertAndGet(docs.next());
        }
    }

    @Override
    public OracleDocument insertAndGet(OracleDocument doc) throws OracleException {
        byte[] content = stored(doc);
        String key = keyOf(doc, content);
        checkUnique(key, content);
        String version = newVersion();
        try (PreparedStatement ps = db.connection().prepareStatement("insert into " + table + " (" + keyColumn
                + ", VERSION, CREATED, LAST_MODIFIED, " + contentColumn + ") values (?, ?, ?, ?, ?)")) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ps.setString(1, key);
            ps.setString(2, version);
            ps.setTimestamp(3, now);
            ps.setTimestamp(4, now);
            ps.setBytes(5, content);
            db.run(ps, PreparedStatement::executeUpdate);
        } catch (SQLException e) {
            throw error(e);
        }
        return document(key, null);
    }

    @Override
    public OracleDocument saveAndGet(OracleDocument doc) throws OracleException {
        OracleDocument done = find().key(keyOf(doc, stored(doc))).replaceOneAndGet(doc);
        return done != null ? done : insertAndGet(doc);
    }

    /** Replaces the content of the document with the key; false when there is none. */
    boolean replace(String key, byte[] content) throws OracleException {
        checkUnique(key, content);
        try (PreparedStatement ps = db.connection().prepareStatement("update " + table + " set " + contentColumn
                + " = ?, VERSION = ?, LAST_MODIFIED = ? where " + keyColumn + " = ?")) {
            ps.setBytes(1, content);
            ps.setString(2, newVersion());
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.setString(4, key);
            return db.run(ps, PreparedStatement::executeUpdate) > 0;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * Refuses content that holds, at the paths of a unique index, the values another document holds (ORA-00001,
     * as the database's unique index does); content without any of those values is not indexed.
     */
    private void checkUnique(String key, byte[] content) throws OracleException {
        if (content == null) {
            return;
        }
        OracleJsonValue tree = document(key, content).tree();
        try {
            for (OracleDocument spec : listIndexes()) {
                OracleJsonObject s = ((OracleDocumentImpl) spec).tree().asJsonObject();
                OracleJsonValue unique = s.get("unique");
                if (unique == null || unique.getOracleJsonType() != OracleJsonValue.OracleJsonType.TRUE
                        || s.get("fields") == null) {
                    continue;
                }
                List<String> paths = new ArrayList<>();
                for (OracleJsonValue f : s.get("fields").asJsonArray()) {
                    paths.add(f.asJsonObject().get("path").asJsonString().getString());
                }
                List<List<OracleJsonValue>> mine = uniqueValues(tree, paths);
                if (mine.stream().allMatch(List::isEmpty)) {
                    continue;
                }
                try (OracleCursor all = find().getCursor()) {
                    while (all.hasNext()) {
                        OracleDocumentImpl other = (OracleDocumentImpl) all.next();
                        if (!other.getKey().equals(key) && sameValues(mine, uniqueValues(other.tree(), paths))) {
                            throw error(new SQLException("index " + indexName(spec) + " of collection " + name
                                    + " holds these values already", "23505"));
                        }
                    }
                }
            }
        } catch (QueryException | IOException e) {
            throw new OracleException(e);
        }
    }

    private static List<List<OracleJsonValue>> uniqueValues(OracleJsonValue tree, List<String> paths)
            throws QueryException {
        List<List<OracleJsonValue>> values = new ArrayList<>();
        for (String path : paths) {
            values.add(Qbe.select(tree, path));
        }
        return values;
    }

    private static boolean sameValues(List<List<OracleJsonValue>> a, List<List<OracleJsonValue>> b) {
        for (int i = 0; i < a.size(); i++) {
            List<OracleJsonValue> x = a.get(i);
            List<OracleJsonValue> y = b.get(i);
            if (x.size() != y.size()) {
                return false;
            }
            for (int j = 0; j < x.size(); j++) {
                if (!Qbe.equal(x.get(j), y.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean delete(String key) throws OracleException {
        try (PreparedStatement ps = db.connection().prepareStatement("delete from " + table + " where " + keyColumn + " = ?")) {
            ps.setString(1, key);
            return db.run(ps, PreparedStatement::executeUpdate) > 0;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    // ------------------------------------------------------------ admin

    @Override
    public void createIndex(OracleDocument spec) throws OracleException {
        String index = indexName(spec);
        try (PreparedStatement ps = db.connection().prepareStatement(
                "merge into \"SODA$INDEXES\" (COLLECTION, NAME, SPEC) key (COLLECTION, NAME) values (?, ?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, index);
            ps.setString(3, spec.getContentAsString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    @Override
    public void dropIndex(String index) throws OracleException {
        try (PreparedStatement ps = db.connection().prepareStatement(
                "delete from \"SODA$INDEXES\" where COLLECTION = ? and NAME = ?")) {
            ps.setString(1, name);
            ps.setString(2, index);
            if (ps.executeUpdate() == 0) {
                throw new OracleException("index " + index + " does not exist", 40760);
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Drops the index with the name of the specification. */
    public void dropIndex(OracleDocument spec) throws OracleException {
        dropIndex(indexName(spec));
    }

    private static String indexName(OracleDocument spec) throws OracleException {
        OracleJsonValue n = ((OracleDocumentImpl) spec).tree().asJsonObject().get("name");
        if (n == null) {
            throw new OracleException("index specification has no name", 40719);
        }
        return n.asJsonString().getString();
    }

    /** The index specifications, in name order. */
    public List<OracleDocument> listIndexes() throws OracleException {
        List<OracleDocument> specs = new ArrayList<>();
        try (PreparedStatement ps = db.connection().prepareStatement(
                "select SPEC from \"SODA$INDEXES\" where COLLECTION = ? order by NAME")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    specs.add(db.createDocumentFromString(rs.getString(1)));
                }
            }
        } catch (SQLException e) {
            throw error(e);
        }
        return specs;
    }

    @Override
    public void drop() throws OracleException {
        try (Statement st = db.connection().createStatement();
                PreparedStatement coll = db.connection().prepareStatement("delete from \"SODA$COLLECTIONS\" where NAME = ?");
                PreparedStatement idx = db.connection().prepareStatement("delete from \"SODA$INDEXES\" where COLLECTION = ?")) {
            st.execute("drop table if exists " + table);
            coll.setString(1, name);
            coll.executeUpdate();
            idx.setString(1, name);
            idx.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    @Override
    public OracleDocument getMetadata() {
        return db.createDocumentFromString(descriptor.getMetadata().toString());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isReadOnly() {
        return descriptor.isReadOnly();
    }

    @Override
    public String getDBObjectName() {
        return name;
    }

    public CollectionDescriptor getOptions() {
        return descriptor;
    }

    public boolean usesObjectIdKeys() {
        return descriptor.usesObjectIdKeys();
    }
}
