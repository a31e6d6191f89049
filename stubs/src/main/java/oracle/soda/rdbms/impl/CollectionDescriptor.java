/*
 * Stand-in for oracle.soda.rdbms.impl.CollectionDescriptor: what a collection's metadata says about its
 * storage (content column type and format, key assignment, read-only).
 */
package oracle.soda.rdbms.impl;

import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

public class CollectionDescriptor {

    private final OracleJsonObject metadata;

    CollectionDescriptor(OracleJsonObject metadata) {
        this.metadata = metadata;
    }

    private String get(String column, String field) {
        OracleJsonValue col = metadata.get(column);
        OracleJsonValue v = col == null ? null : col.asJsonObject().get(field);
        return v == null ? null : v.asJsonString().getString();
    }

    public boolean hasBinaryFormat() {
        return "OSON".equalsIgnoreCase(get("contentColumn", "jsonFormat"));
    }

    public boolean hasJsonType() {
        return "JSON".equalsIgnoreCase(get("contentColumn", "sqlType"));
    }

    boolean usesObjectIdKeys() {
        return "EMBEDDED_OID".equalsIgnoreCase(get("keyColumn", "assignmentMethod"));
    }

    boolean isReadOnly() {
        OracleJsonValue v = metadata.get("readOnly");
        return v != null && v.getOracleJsonType() == OracleJsonValue.OracleJsonType.TRUE;
    }

    OracleJsonObject getMetadata() {
        return metadata;
    }
}
