package oracle.dbtools.common.jdbc.batch;

import java.sql.Connection;
import jakarta.inject.Inject;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Loads comma separated values into a table on the request's connection.
 */
@Provides
public class BatchLoading {
    private final Connection connection;

    @Inject
    public BatchLoading(@Optional Connection connection) {
        // Null when no connection is bound. It is passed to each builder unchanged.
        this.connection = connection;
    }

    /** @param table the table (or {@code OWNER.TABLE}) the rows go to */
    public BatchLoad.Builder batchLoad(String table) {
        return new BatchLoad.Builder(connection, table);
    }
}
