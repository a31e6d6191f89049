package oracle.dbtools.connections.db;

import java.util.logging.Logger;

import oracle.dbtools.connections.security.ReferenceWorker;

/**
 * Shared parts of the database connection adapters.
 */
final class DatabaseProviderHelper {

    /**
     * Named after DatabaseProvider so all adapter messages go to one logger.
     */
    private static final Logger LOGGER = Logger.getLogger(DatabaseProvider.class.getName());

    private DatabaseProviderHelper() {
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * The worker used when a provider has none: without a key nothing can be encrypted, so secrets are not saved.
     */
    static ReferenceWorker<?> getDefaultWorker() {
        return ReferenceWorker.createNullWorker();
    }

    /**
     * @return the prompter for unsaved passwords; none in a program without a user interface
     */
    static PasswordPrompter getPasswordPrompter() {
        return null;
    }
}
