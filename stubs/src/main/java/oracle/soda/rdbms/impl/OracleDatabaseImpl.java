/*
 * Stand-in for oracle.soda.rdbms.impl.OracleDatabaseImpl: the SODA collections of the connection's current
 * schema. Each collection is a table (ID, VERSION, CREATED, LAST_MODIFIED, DATA) named like the collection; the
 * table SODA$COLLECTIONS lists the collections with their metadata, SODA$INDEXES their index specifications.
 */
package oracle.soda.rdbms.impl;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonTree;
import oracle.sql.json.OracleJsonValue;

public class OracleDatabaseImpl implements OracleDatabase, OracleDatabaseAdmin {

    private final Connection conn;
    private OracleJsonFactory jsonFactory = new OracleJsonFactory();
    private volatile Statement running;
    private boolean registry;

    public OracleDatabaseImpl(OracleConnection conn, DescriptorCache cache, MetricsCollector metrics,
            JsonFactoryProvider provider) {
        this.conn = conn;
    }

    public OracleDatabaseAdmin admin() {
        return this;
    }

    public void setJsonFactory(OracleJsonFactory factory) {
        this.jsonFactory = factory;
    }

    Connection connection() {
        return conn;
    }

    /** Runs the statement so that cancelOperation can stop it. */
    <T> T run(PreparedStatement ps, SqlCall<T> call) throws SQLException {
        running = ps;
        try {
            return call.call(ps);
        } finally {
            running = null;
        }
    }

    interface SqlCall<T> {
        T call(PreparedStatement ps) throws SQLException;
    }

    void registry() throws SQLException {
        if (!registry) {
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists \"SODA$COLLECTIONS\" (NAME varchar(255) primary key, METADATA clob)");
                st.execute("create table if not exists \"SODA$INDEXES\" (COLLECTION varchar(255), NAME varchar(255),"
                        + " SPEC clob, primary key (COLLECTION, NAME))");
            }
            registry = true;
        }
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public OracleCollectionImpl openCollection(String name) throws OracleException {
        try {
            registry();
            try (PreparedStatement ps = conn.prepareStatement("select METADATA from \"SODA$COLLECTIONS\" where NAME = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new OracleCollectionImpl(this, name, metadata(rs.getString(1))) : null;
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /** The cache timeout does not apply: descriptors are not cached. */
    public OracleCollectionImpl openCollection(String name, long cacheTimeout) throws OracleException {
        return openCollection(name);
    }

    private static OracleJsonObject metadata(String text) {
        return OracleJsonTree.fromText(new StringReader(text)).asJsonObject();
    }

    /** Creates the collection's table with the metadata's column names; mode "NEW" fails when it exists. */
    public OracleCollectionImpl createCollection(String name, String metadataText, String mode) throws OracleException {
        OracleJsonObject meta = metadata(metadataText);
        try {
            OracleCollectionImpl existing = openCollection(name);
            // An existing collection is returned whatever its stored metadata, unless the mode is
            // "NEW". SODA itself fails when the requested metadata differ from those of the
            // existing collection.
            if (existing != null) {
                if ("NEW".equals(mode)) {
                    throw new OracleException("collection " + name + " already exists", 40669);
                }
                return existing;
            }
            meta.put("schemaName", conn.getSchema());
            meta.put("tableName", name);
            CollectionDescriptor d = new CollectionDescriptor(meta);
            try (Statement st = conn.createStatement()) {
                st.execute("create table " + quote(name) + " (" + quote(column(meta, "keyColumn", "ID"))
                        + " varchar(255) primary key, VERSION varchar(64), CREATED timestamp, LAST_MODIFIED timestamp, "
                        + quote(column(meta, "contentColumn", "DATA")) + (d.hasJsonType() || d.hasBinaryFormat() ? " blob)" : " clob)"));
            }
            try (PreparedStatement ps = conn.prepareStatement("insert into \"SODA$COLLECTIONS\" (NAME, METADATA) values (?, ?)")) {
                ps.setString(1, name);
                ps.setString(2, meta.toString());
                ps.executeUpdate();
            }
            return new OracleCollectionImpl(this, name, meta);
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    static String column(OracleJsonObject meta, String column, String dflt) {
        OracleJsonValue c = meta.get(column);
        OracleJsonValue n = c == null ? null : c.asJsonObject().get("name");
        return n == null ? dflt : n.asJsonString().getString();
    }

    public OracleDocument createDocumentFromString(String text) {
        return createDocumentFromString(null, text);
    }

    public OracleDocument createDocumentFromString(String key, String text) {
        return new OracleDocumentImpl(key, text == null ? null : text.getBytes(StandardCharsets.UTF_8), false);
    }

    public OracleDocument createDocumentFrom(String key, byte[] content) throws OracleException {
        if (content == null) {
            throw new OracleException("document content is null", 40003);
        }
        return new OracleDocumentImpl(key, content, false);
    }

    /** Codecs for the binary JSON documents of this database. */
    public DocumentCodecFactory getCodecFactory() {
        return new DocumentCodecFactory() {
            @Override
            public DocumentCodec getCodec() {
                return new DocumentCodec<OracleJsonValue>(factoryProvider) {
                    @Override
                    public OracleJsonValue getDocument() {
                        if (doc == null) {
                            doc = image != null ? jsonFactory.createJsonBinaryValue(java.nio.ByteBuffer.wrap(image))
                                    : jsonFactory.createJsonTextValue(new StringReader(getString()));
                        }
                        return (OracleJsonValue) doc;
                    }

                    @Override
                    public byte[] getImage() {
                        if (image == null) {
                            image = OracleJsonTree.encode(getDocument());
                        }
                        return image;
                    }
                };
            }
        };
    }

    public void removeCollectionFromCaches(OracleCollectionImpl collection) {
    }

    /** Cancels the statement that is running. */
    public void cancelOperation() {
        Statement st = running;
        if (st != null) {
            try {
                st.cancel();
            } catch (SQLException e) {
                // it ended meanwhile
            }
        }
    }

    @Override
    public List<String> getCollectionNames() throws OracleException {
        return getCollectionNames(Integer.MAX_VALUE, 0);
    }

    @Override
    public List<String> getCollectionNames(int limit) throws OracleException {
        return getCollectionNames(limit, 0);
    }

    @Override
    public List<String> getCollectionNames(int limit, int skip) throws OracleException {
        List<String> names = new ArrayList<>();
        try {
            registry();
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select NAME from \"SODA$COLLECTIONS\" order by NAME")) {
                for (int i = 0; rs.next() && names.size() < limit; i++) {
                    if (i >= skip) {
                        names.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return names;
    }
}
