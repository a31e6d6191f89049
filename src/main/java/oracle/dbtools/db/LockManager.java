package oracle.dbtools.db;

import java.sql.Connection;

/**
 * Serialises the use of a connection; the installed manager is set through {@link ConnectionSupport}.
 */
public abstract class LockManager {

    /** Locks nothing: every lock succeeds at once */
    public static final LockManager NOOP_LOCK_MANAGER = new LockManager() {
        @Override
        protected boolean lockImpl(Connection conn) {
            return true;
        }

        @Override
        protected void unlockImpl(Connection conn) {
        }
    };

    /**
     * Until a manager is installed, every lock succeeds and unlock does nothing.
     */
    private static LockManager sInstance = NOOP_LOCK_MANAGER;

    /**
     * Package-private, so only this package can install a manager. Null restores the no-op
     * manager.
     */
    static void setLockManager(LockManager manager) {
        sInstance = (manager == null) ? NOOP_LOCK_MANAGER : manager;
    }

    /**
     * @return true when the caller holds the connection and must {@link #unlock} it
     */
    public static boolean lock(Connection conn) {
        // The installed manager is read on every call. An unlock goes to whichever manager is
        // installed at that moment.
        return sInstance.lockImpl(conn);
    }

    public static void unlock(Connection conn) {
        sInstance.unlockImpl(conn);
    }

    protected abstract boolean lockImpl(Connection conn);

    protected abstract void unlockImpl(Connection conn);
}
