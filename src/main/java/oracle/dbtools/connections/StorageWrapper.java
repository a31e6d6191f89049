/*
 * Base for type-specific storage front ends. The constructor builds an autosaving StorageManager
 * for a location, with a ReferenceWorker in its environment under ReferenceWorker.KEY, and
 * getStorage returns a Storage for the subclass's type.
 */
package oracle.dbtools.connections;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.connections.security.ReferenceWorker;

public abstract class StorageWrapper {

    private StorageManager mgr;
    private ReferenceWorker worker;

    protected final ReferenceWorker createReferenceWorker(String key) {
        ReferenceWorker worker = null;
        // A key that ModelUtil.hasLength rejects gets the null worker instead of the default one.
        if (ModelUtil.hasLength(key)) {
            worker = ReferenceWorker.createDefaultWorker(key);
        } else {
            worker = ReferenceWorker.createNullWorker();
        }

        return worker;
    }

    protected StorageWrapper(Location loc, String key) throws StorageException {
    	worker = createReferenceWorker(key);
        // location() loads the file here and may throw. With autosave set, each add, remove,
        // update or rename rewrites the location.
        mgr = StorageManager.builder().location(loc).autosave(true).addEnvValue(ReferenceWorker.KEY, worker)
                    .build();
    }

    public final ReferenceWorker getWorker() {
        return worker;
    }

    protected abstract String getType();

    public final <T> Storage<T> getStorage() {
        // A new Storage is made on each call, but all of them share the manager's single
        // connection list.
        return mgr.getStorage(getType());
    }
}
