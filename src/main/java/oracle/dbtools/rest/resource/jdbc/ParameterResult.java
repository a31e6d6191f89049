package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

/**
 * Values a statement gave back, by the name they are shown under.
 */
public interface ParameterResult {
    /**
     * One entry per value the statement gave back, keyed by the name it is shown under.
     */
    Map<String, Object> parameters();
}
