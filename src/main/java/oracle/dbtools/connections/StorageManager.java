package oracle.dbtools.connections;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.connections.impl.ConnectionsList;
import oracle.dbtools.util.Logger;

/**
 * Manage connection storage. The {@link StorageManager} provides type specific mechanism via {@link Storage} to
 * access type specific connection information. Once all the desired connection edits are completed a call to
 * {@link StorageManager#save()} will persist the changes to the underlying storage location.
 */
public final class StorageManager {

    public static final String DEFAULT_CONNECTIONS_FILENAME = "connections.json";
    private static final String CONNECTIONS_PROPERTY = "connections";
    static final String NAME_PROPERTY = "name";
    static final String TYPE_PROPERTY = "type";
    static final String INFO_PROPERTY = "info";

    /**
     * Interface to notify objects that changes have occurred to the connection set.
     *
     */
    interface ChangeProcessor {

        enum Change {
            ADD, REMOVE, UPDATE;
        }

        /**
         * Process the change. Implementations are expected to throw an error should they encounter an error while
         * computing the change.
         *
         * @param change Change to process.
         * @throws StorageException An error occurred while processing the change.
         */
        void processChange(Change change) throws StorageException;
    }

    /**
     * Connection storage Builder
     */
    public static class Builder {
        private Location mLocation;
        private ConnectionsList mRoot;
        private Map<String, Object> mEnv;
        private boolean mAutosave;

        Builder() {
        }

        public Builder addEnvValue(String key, Object value) {
            if (mEnv == null) {
                mEnv = new HashMap<>();
            }

            // A duplicate key replaces the earlier value, so calling this after location() can
            // override ROOT_KEY.
            mEnv.put(key, value);
            return this;
        }

        public Builder location(Location location) throws StorageException {
            mLocation = location;
            // The location is read here, not in build(). Calling this again reloads and replaces
            // the root. Read errors surface as StorageException.
            mRoot = StorageManager.getRoot(mLocation);
            if (mLocation != null) {
                final URI relativeRoot = mLocation.getRelativeRoot();
                // ROOT_KEY is set only for a non-null location, and its value may still be null.
                addEnvValue(Location.ROOT_KEY, relativeRoot);
            }

            return this;
        }

        public Builder autosave(boolean autosave) {
            mAutosave = autosave;
            return this;
        }

        /**
         * Build the storage manager.
         *
         * @return The storage manager instance.
         */
        public StorageManager build() {
            // mRoot is null only if location() was never called, so start from an empty list.
            ConnectionsList root = (mRoot != null) ? mRoot : new ConnectionsList();
            // unmodifiableMap is a view of the builder's map, so values added to the builder after
            // build still appear in the manager.
            return new StorageManager(mLocation, root, mAutosave, (mEnv != null) ? mEnv : Collections.emptyMap());
        }

    }

    /**
     * No operation change processor. Will be used when {code autosave == false}.
     */
    private static final ChangeProcessor NCP = new ChangeProcessor() {

        @Override
        public void processChange(Change change) {
        }
    };

    private final Location mLocation;
    private final ConnectionsList mRoot;
    private final Map<String, Object> mEnvironment;
    private final ChangeProcessor mChangeProcessor;

    /**
     * Get the storage builder.
     *
     * @return
     */
    public static Builder builder() {
        return new Builder();
    }

    private StorageManager(Location location, ConnectionsList root, boolean autoSave, Map<String, Object> env) {
        this.mLocation = location;
        this.mRoot = root;
        this.mEnvironment = Collections.unmodifiableMap(env);
        // With autosave, every change rewrites the whole list to mLocation. With a null location,
        // each change then fails with StorageException.
        this.mChangeProcessor = (autoSave) ? new ChangeProcessor() {

            @Override
            public void processChange(Change change) throws StorageException {
                StorageManager.this.save();
            }
        } : NCP;
    }

    private static ConnectionsList getRoot(Location location) throws StorageException {
        ConnectionsList root = null;
        // A null location gives an in-memory list; save() will later throw.
        if (location == null) {
            Logger.warn(StorageManager.class, "StorageManager created with null location");
            root = new ConnectionsList();
        } else {
            try {
                // A missing location loads as an empty list rather than an error.
                if (location.exists()) {
                    root = JSON.std.beanFrom(ConnectionsList.class, location.getInputStream());
                }
                // Ensures the manager never holds a null root.
                if (root == null) {
                    root = new ConnectionsList();
                }
            } catch (IOException e) {
                // Loading failures abort building the manager.
                Logger.severe(StorageManager.class, "Unexpected error encountered loading " + location, e);
                throw new StorageException(e);
            }
        }

        return root;
    }

    /**
     * Persist saved connection data.
     *
     * @throws StorageException
     */
    public void save() throws StorageException {
        saveImpl(mLocation);
    }

    /**
     * Persist saved connection data to the specified file.
     *
     * @param location Location to save to.
     * @throws StorageException
     */
    public void saveAs(Location location) throws StorageException {
        // Does not change mLocation, so later save() and autosave calls still go to the original
        // location.
        saveImpl(location);
    }

    /**
     * Factory method to obtain connection specific {@link Storage} adapters.
     *
     * @param <T>
     * @param type
     * @return Storage adapter for connection of T.
     */
    public <T> Storage<T> getStorage(String type) {
        return Storage.<T>createStorage(type, this);
    }

    /**
     * Persist data to the specified file.
     *
     * @param location Location to persist connection data to.
     * @throws StorageException
     */
    private void saveImpl(Location location) throws StorageException {
        // Fails loudly so unsaved changes are not silently dropped.
        if (location == null) {
            Logger.warn(StorageManager.class, "Attempt to save to null location");
            throw new StorageException("Storage location is null");
        }

        // try-with-resources closes the stream on failure too. The written JSON replaces the
        // location's previous content.
        try (OutputStream os = location.getOutputStream()) {
            JSON.std.write(mRoot, os);
        } catch (IOException e) {
            Logger.severe(StorageManager.class, e);
            throw new StorageException(e);
        }
    }

    /**
     * Get the ConnectionsList object representing the underlying the type specific storage.
     *
     * @param connType Connection type
     * @return Connection type specific {@link ConnectionsList}.
     */
    ConnectionsList getStorageData(String connType) {
        // connType is ignored. Every type shares the single root list.
        return mRoot;
    }

    /**
     * Get the environment data for type specific manager. Environment data can contain any key value pairs the
     * type specific manager needs to function. At a minimum the manager should expect to have the
     * default {@link oracle.dbtools.connections.Location#ROOT_KEY} value which defines the path where connections.json
     * is located.
     *
     * @return unmodifiable type specific environment.
     */
    Map<String, Object> getEnv() {
        return mEnvironment;
    }

    /**
     * Based on behavior provided in the constructor, returns either the default no-op implementation or instance
     * which handles saving and writing to connections.json.
     *
     * @return
     */
    ChangeProcessor getChangeProcessor() {
        return mChangeProcessor;
    }
}
