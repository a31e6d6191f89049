/*
 * The builder collects the log, the parameter map, the user, the password and the message flag,
 * and build copies them into final fields. Each getConnection call works on a fresh copy of the
 * parameters with the user and password added, hands it to OracleDataSources, and opens one
 * connection.
 */
package oracle.dbtools.installer.conn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Connects to a cloud database through the wallet zip and service of the install settings
 * ({@code db.wallet.zip.path}, {@code db.wallet.zip.service}).
 */
public final class CloudConnect {

    private final Log log;
    private final Map<String, String> connectionParameters;
    private final String user;
    private final String password;
    private final boolean showConnectingMessage;

    private CloudConnect(Builder b) {
        this.log = b.log;
        this.connectionParameters = b.connectionParameters;
        this.user = b.user;
        this.password = b.password;
        this.showConnectingMessage = b.showConnectingMessage;
    }

    /**
     * @return a connection as the user
     * @throws SQLException if the wallet does not lead to the database or the login fails
     */
    public Connection getConnection() throws SQLException {
        if (showConnectingMessage) {
            // The message names the wallet service, read from the same parameters.
            log.info(SetupMessages.format("CONNECTING", user, connectionParameters.get(OracleDataSources.WALLET_SERVICE)));
        }
        // The copy leaves the builder's map untouched, and the user and password put next replace
        // any USERNAME or PASSWORD already in the parameters.
        final Map<String, String> settings = new HashMap<>(connectionParameters);
        settings.put(OracleDataSources.USERNAME, user);
        settings.put(OracleDataSources.PASSWORD, password);
        try {
            return OracleDataSources.dataSource(settings).getConnection();
        } catch (IOException e) {
            // Failures raised as IOException are rethrown as SQLException with the same message
            // and cause, so callers handle one exception type.
            throw new SQLException(e.getMessage(), e);
        }
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public static final class Builder {
        private final Log log;
        /**
         * It starts as an empty map, so copying it in getConnection works even when
         * connectionParameters is never called.
         */
        private Map<String, String> connectionParameters = new HashMap<>();
        private String user;
        private String password;
        private boolean showConnectingMessage;

        private Builder(Log log) {
            this.log = log;
        }

        public Builder connectionParameters(Map<String, String> connectionParameters) {
            this.connectionParameters = connectionParameters;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        /**
         * @param password the password in the form {@code Secrets} hands it on
         */
        public Builder encryptedPassword(String password) {
            // The value is kept as given and passed unchanged under PASSWORD.
            this.password = password;
            return this;
        }

        public Builder showConnectingMessage(boolean show) {
            this.showConnectingMessage = show;
            return this;
        }

        public CloudConnect build() {
            return new CloudConnect(this);
        }
    }
}
