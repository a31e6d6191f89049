/*
 * Copies a driver's DriverPropertyInfo into final fields at construction, so later changes to that
 * object's public fields do not show here; only this package can create one.
 */
package oracle.dbtools.connections.db;

import java.sql.DriverPropertyInfo;

/**
 * A connection property the JDBC driver accepts, as its driver describes it.
 */
public final class JDBCParameterInfo {

    private final String name;
    private final String description;
    private final boolean required;
    private final String value;

    JDBCParameterInfo(DriverPropertyInfo info) {
        this.name = info.name;
        this.description = info.description;
        this.required = info.required;
        this.value = info.value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }
}
