package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings a schema overrides in the database: the rows of
 * {@code ORDS_METADATA.USER_ORDS_PROPERTIES (KEY, VALUE)} seen by the
 * connection's user.
 */
public class SchemaOverride {
    /**
     * Quoted "KEY" and "VALUE" match the upper-case column names exactly. Ordering by KEY gives
     * callers a stable, sorted list.
     */
    private static final String PUBLIC_PROPERTIES = "select \"KEY\", \"VALUE\" from ords_metadata.user_ords_properties order by \"KEY\"";

    /**
     * @param poolId the pool the connection comes from
     * @param conn a connection of the schema
     * @return the schema's settings, in key order
     */
    public List<UserOrdsProperty> publicProperties(String poolId, Connection conn) throws SQLException {
        List<UserOrdsProperty> properties = new ArrayList<>();
        // The statement and result set close even when the query fails. The SQLException then
        // propagates and no partial list is returned.
        try (PreparedStatement ps = conn.prepareStatement(PUBLIC_PROPERTIES); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // getString gives null for a SQL NULL, so a property's value may be null.
                properties.add(new UserOrdsProperty(rs.getString(1), rs.getString(2)));
            }
        }
        return properties;
    }
}
