package oracle.dbtools.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Applies one part of a connection's configuration (URL, credentials, wallet...) to a {@link DataSourceBuilder}.
 */
public interface DataSourceConfigurator {

    /**
     * Several configurators may be applied in turn to one builder, as OracleDataSources.dataSource
     * does.
     */
    void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException;
}
