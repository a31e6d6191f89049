package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the JSON item writers depend on.
 */
public class Dependencies {
    /**
     * Built once per JDBCCollectionResources and handed to every item writer it makes.
     */
    public final Log log;
    public final LegacyResultSets resultSets;

    public Dependencies(Log log, LegacyResultSets resultSets) {
        this.log = log;
        this.resultSets = resultSets;
    }
}
