package oracle.dbtools.connections;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.connections.impl.Connection;
import oracle.dbtools.connections.impl.ConnectionsList;
import oracle.dbtools.util.Logger;

/**
 * Type specific API for connection storage. This API clients interact with to map their type specific
 * connection data to internal storage.
 *
 * @param <T> The connection representation type
 */
public class Storage<T> {

    private static final String SECURE_REF_TYPE = "SecureReference";

    private final String mType;
    private final ConnectionsList mData;
    private final Map<String, Object> mEnv;
    private final StorageManager.ChangeProcessor mChangeProcessor;

    /**
     * The data, change processor and environment are fetched once, and this storage keeps using
     * those same objects.
     */
    static <T> Storage<T> createStorage(String type, StorageManager storageMgr) {
        return new Storage<>(type, storageMgr.getStorageData(type), storageMgr.getChangeProcessor(), storageMgr.getEnv());
    }

    Storage(String type, ConnectionsList data, StorageManager.ChangeProcessor cp, Map<String, Object> env) {
        mType = type;
        mData = data;
        mEnv = env;
        mChangeProcessor = cp;
    }

    /**
     * Get the connection type
     *
     * @return String connection type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Get the list of connection names associated with the type supported by this storage.
     *
     * @return String[] of connection names or empty array.
     */
    public String[] listConnections() {
        List<Connection> conns = mData.getConnections(mType);
        String[] names = new String[conns.size()];

        int nameIdx = 0;
        for (Connection conn : conns) {
            String name = conn.getName();
            // Entries with a null name are left out, so the result can be shorter than the number
            // of entries.
            if (name != null) {
                names[nameIdx++] = name;
            }
        }

        // fix names length
        if (nameIdx < names.length) {
            // Trims the unused tail left by skipped names. Example: 3 entries, one with a null
            // name, give an array of 2.
            String[] tmp = names;
            names = new String[nameIdx];
            System.arraycopy(tmp, 0, names, 0, nameIdx);
        }

        return names;
    }

    /**
     * Get the connection object associated with the provided name. Factory class is responsible for
     * representing the internal storage as a type specific object.
     *
     * @param name Connection name.
     * @param factory
     * @return The type specific connection object.
     */
    public T getConnection(String name, ConnectionFactory<T> factory) throws StorageException {
        Connection data = findConnectionEntry(name);
        // Returns null both when there is no entry and when the entry has no info.
        return (data != null) ? createConnection(name, factory, data.getInfo()) : null;
    }

    /**
     * Create type specific connection representation
     *
     * @param name Connection name
     * @param factory Factory to create the type specific representation
     * @param data
     * @return The type specific representation.
     */
    private T createConnection(String name, ConnectionFactory<T> factory, Map<String, Object> data) {
        T result = null;
        if (data != null) {
            try {
                // The reference is named after the factory's connection class; the stored type
                // plays no part.
                ConnectionReference ref = convertFromJson(factory.getConnectionClass().getName(), name, data);
                result = factory.createObject(name, ref, mEnv);
            } catch (StorageException e) {
                // A factory failure is logged and turned into null, so callers see the same result
                // as for a missing entry.
                Logger.severe(Storage.class, e);
            }
        }
        return result;
    }

    /**
     * Locate the internal representation of the connection.
     *
     * @param name Connection name
     * @return Connection object if found, otherwise null.
     */
    private Connection findConnectionEntry(String name) {
        return mData.getConnection(mType, name);
    }

    /**
     * Add a new connection to storage.
     *
     * @param name Connection name
     * @param connectionData Type specific data
     * @throws StorageException Either a name clash or an error occurred persisting the data.
     */
    public void addConnection(String name, ConnectionReferenceable connectionData) throws StorageException {
        // Names are unique only within a type; the same name may exist under another type.
        if (findConnectionEntry(name) != null) {
            throw new NameExistsException(name, mType);
        }

        addConnectionImpl(name, connectionData);
    }

    private void addConnectionImpl(String name, ConnectionReferenceable connectionData) throws StorageException {
        Connection conn = new Connection();
        conn.setName(name);
        conn.setType(mType);

        // The data is converted before the entry is added, so a conversion failure leaves the list
        // unchanged.
        Map<String, Object> data = convertToJson(name, connectionData);

        conn.setInfo(data);

        mData.addConnection(conn);

        // Listeners are told only after the entry is in the list.
        mChangeProcessor.processChange(StorageManager.ChangeProcessor.Change.ADD);
    }

    /**
     * Remove connection data from storage.
     *
     * @param name Connection name.
     * @return true if removed, false otherwise.
     * @throws StorageException
     */
    public boolean removeConnection(String name) throws StorageException {
        boolean removed = mData.removeConnection(mType, name);
        // No change is reported when nothing was removed.
        if (removed) {
            mChangeProcessor.processChange(StorageManager.ChangeProcessor.Change.REMOVE);
        }

        return removed;
    }

    /**
     * Update the connection. If the connection does not exist, then it is added, otherwise the existing data is
     * updated.
     *
     * @param name Connection name
     * @param connectionData New connection data
     * @throws StorageException An error occurred persisting the new data.
     */
    public void updateConnection(String name, ConnectionReferenceable connectionData) throws StorageException {
        Connection conn = findConnectionEntry(name);
        if (conn == null) {
            // A missing name is added as a new entry and reported as ADD, not UPDATE.
            addConnectionImpl(name, connectionData);
        } else {
            // The stored info is replaced as a whole, so keys missing from the new reference are
            // dropped.
            Map<String, Object> data = convertToJson(name, connectionData);
            conn.setInfo(data);

            mChangeProcessor.processChange(StorageManager.ChangeProcessor.Change.UPDATE);
        }
    }

    /**
     * If the original connection name does not exist, then the new connection is added. Otherwise the original
     * connection is updated with the new name, and data.
     *
     * @param oldName Original connection name
     * @param newName New connection name
     * @param connectionData New connection data
     * @throws StorageException The new name may already exist for this specific connection type or an error
     * occurred persisting the new data.
     */
    public void updateConnection(String oldName, String newName, ConnectionReferenceable connectionData) throws StorageException {
        Connection conn = findConnectionEntry(oldName);
        if (conn == null) {
            addConnectionImpl(newName, connectionData);
        } else {
            // check if the new name exists
            if (findConnectionEntry(newName) != null && findConnectionEntry(newName) != conn) {
                // Reached only when a different entry holds the new name; keeping the same name
                // passes the check.
                throw new NameExistsException(newName, mType);
            }

            conn.setName(newName);

            Map<String, Object> data = convertToJson(newName, connectionData);
            conn.setInfo(data);

            mChangeProcessor.processChange(StorageManager.ChangeProcessor.Change.UPDATE);
        }
    }

    /**
     * Rename the connection name.
     *
     * @param oldName Original connection name
     * @param newName New connection name
     * @throws StorageException New connection name already exists.
     */
    public void renameConnection(String oldName, String newName) throws StorageException {
        Connection conn = findConnectionEntry(oldName);
        // Renaming a missing connection does nothing and reports no change.
        if (conn != null) {
            // check if the new name exists
            if (findConnectionEntry(newName) != null && findConnectionEntry(newName) != conn) {
                throw new NameExistsException(newName, mType);
            }

            conn.setName(newName);

            mChangeProcessor.processChange(StorageManager.ChangeProcessor.Change.UPDATE);
        }
    }

    /**
     * Convert the connection data to internal JSON
     *
     * @param connName
     * @param connection
     * @return
     * @throws StorageException An error occurred while converting the new data to internal JSON representation.
     */
    private Map<String, Object> convertToJson(String connName, ConnectionReferenceable connection) throws StorageException {

        // A HashMap, so the stored keys have no order.
        Map<String, Object> data = new HashMap<>();

        // With a root in the environment, path values are stored relative to it; without one, they
        // are stored as given.
        final URI pathRoot = (URI) mEnv.get(Location.ROOT_KEY);

        try {
            ConnectionReference ref = connection.getReference();
            if (ref != null) {
                for (ReferencePair<?> rf : ref) {
                    String key = rf.getKey();
                    if (rf instanceof PathReferencePair) {
                        final PathReferencePair pathRf = (PathReferencePair) rf;
                        final URI path = pathRf.getValue();
                        if (path != null) {
                            // Example: root file:/cfg/ and path file:/cfg/w/x.zip store "w/x.zip".
                            // A path outside the root is returned unchanged by relativize and
                            // stays absolute.
                            final URI relativePath = (pathRoot != null) ? pathRoot.relativize(path) : path;
                            // create the resolved reference string from the path
                            data.put(key, relativePath.toString());
                        }
                    } else {
                        Object value = rf.getValue();
                        // Null values are left out rather than stored, so they read back as
                        // missing keys.
                        if (value != null) {
                            // Other values are stored as text. Their type is lost and they come
                            // back as StringReferencePair.
                            data.put(key, value.toString());
                        }
                    }
                }
            }
        } catch (StorageException ne) {
            Logger.severe(Storage.class, ne);
            // The error is logged here and then rethrown wrapped, so callers get a new
            // StorageException.
            throw new StorageException(ne);
        }
        return data;
    }

    /**
     * Convert internal JSON data to {@link ConnectionReference} to facilitate type specific connection conversion.
     *
     * @param connCls
     * @param connName
     * @param info
     * @return The ConnectionReference object for the connection name.
     */
    private ConnectionReference convertFromJson(String connCls, String connName, Map<String, Object> info) {

        final ConnectionReference.ReferenceBuilder builder = new ConnectionReference.ReferenceBuilder(connCls);

        // Every value comes back as text in a StringReferencePair, including paths, which stay
        // relative as they were stored.
        info.forEach((k, v) -> {
            if (v != null) {
                builder.addValue(new StringReferencePair(k, v.toString()));
            } else {
                // A null value is skipped with a warning, so the key is missing from the
                // reference.
                Logger.warn(Storage.class, "Unsupported JSON node type found for " + k);
            }
        });

        return builder.build();
    }

}
