package oracle.dbtools.jdbc.wallet;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;

/**
 * The user name and password a wallet holds for one service alias.
 */
public final class ServiceCredentials implements DataSourceConfigurator {

    private final String user;
    private final String password;

    ServiceCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) {
        dataSourceBuilder.user(user).password(password);
    }
}
