/*
 * Builds the generator metadata for a chosen AutoREST resource with two dictionary queries on the
 * injected connection. The first finds the enabled object by the module id and counts duality
 * views of that name, which picks the builder; the second lists the columns in column order,
 * adding each to the builder and collecting the primary key names that become the key fields. The
 * chosen resource supplies pattern, source type, pagination and editability, and SQL errors are
 * turned into response exceptions.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

/**
 * The metadata of the AutoREST handlers of an enabled table or view ({@code object/collection}, {@code object/item},
 * {@code object/action;type=batch}, {@code object/action;type=delete_filter}): its columns with their types, in
 * URIs and JSON by their lower-cased names, and its primary key, from the dictionary views; a duality view gets
 * the duality-view metadata.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCTabularResources implements JDBCResource {
    private static final String CHOSEN_OBJECT = "select o.parsing_schema, o.parsing_object, o.object_alias, o.type,"
            + " (select count(*) from all_json_duality_views d where d.owner = o.parsing_schema"
            + " and d.view_name = o.parsing_object) duality"
            + " from ords_metadata.user_ords_enabled_objects o where o.id = ?";
    /** The columns of a table or view (owner, name): name, data type, and whether it is of the primary key. */
    public static final String COLUMNS = "select c.column_name, c.data_type, (select count(*) from all_constraints k,"
            + " all_cons_columns kc where k.owner = c.owner and k.table_name = c.table_name and k.constraint_type = 'P'"
            + " and kc.owner = k.owner and kc.constraint_name = k.constraint_name and kc.column_name = c.column_name) pk"
            + " from all_tab_columns c where c.owner = ? and c.table_name = ? order by c.column_id";

    private final Connection conn;

    @Inject
    public JDBCTabularResources(@Named("ords") Connection conn) {
        this.conn = conn;
    }

    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
        // E.g. object/item passes, while object/execute and plsql/block get null.
        if (!chosen.sourceType().startsWith("object/") || chosen.sourceType().equals("object/execute")) {
            return null;
        }
        try (PreparedStatement object = conn.prepareStatement(CHOSEN_OBJECT)) {
            // The module id is bound as a BigDecimal parsed from its text form, so its toString
            // must be a number.
            object.setBigDecimal(1, new BigDecimal(chosen.moduleId().toString()));
            try (ResultSet rs = object.executeQuery()) {
                if (!rs.next()) {
                    // No enabled object with that id means the resource does not exist.
                    throw new NotFoundException();
                }
                // A positive count from all_json_duality_views means the object is a duality view,
                // which gets its own builder.
                JDBCTabularGeneratorMetadata.Builder<?> builder = rs.getInt("duality") > 0
                        ? JDBCDualityViewGeneratorMetadata.builderForDualityView()
                        : new JDBCTabularGeneratorMetadata.Builder();
                builder.objectName(rs.getString("parsing_object")).aliasing(rs.getString("object_alias"))
                        .objectType(JDBCObjectType.valueOf(rs.getString("type")));
                // columns() must run against this same builder: it adds the columns and returns
                // the key names used as key fields.
                builder.hasMetadata(true).keyFields(columns(builder, rs.getString("parsing_schema"),
                        rs.getString("parsing_object")));
                builder.pattern(chosen.pattern()).sourceType(chosen.sourceType()).pagination(chosen.pagination())
                        .editable(chosen.editable());
                return builder.build();
            }
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /** Adds the object's columns; @return the names of its key columns */
    private List<String> columns(JDBCTabularGeneratorMetadata.Builder<?> builder, String owner, String name)
            throws SQLException {
        List<String> keys = new ArrayList<>();
        try (PreparedStatement columns = conn.prepareStatement(COLUMNS)) {
            columns.setString(1, owner);
            columns.setString(2, name);
            try (ResultSet rs = columns.executeQuery()) {
                while (rs.next()) {
                    String column = rs.getString("column_name");
                    String type = rs.getString("data_type");
                    // Each column gets no alias and is never virtual; its Java type is picked from
                    // three kinds by the type's prefix, e.g. NUMBER gives NUMBER, TIMESTAMP(6)
                    // WITH TIME ZONE gives TIMESTAMP, and VARCHAR2 gives STRING.
                    builder.add(new JDBCTabularGeneratorMetadata.Column(column, null,
                            JDBCDataTypeFactory.getInstance().getDataType(conn, type),
                            ResourceGeneratorParameter.Kind.databaseType(type.startsWith("NUMBER") ? "NUMBER"
                                    : type.startsWith("DATE") || type.startsWith("TIMESTAMP") ? "TIMESTAMP" : "STRING"),
                            false));
                    // A positive pk count means the column is in the primary key constraint; a
                    // composite key yields several names, in column order.
                    if (rs.getInt("pk") > 0) {
                        keys.add(column);
                    }
                }
            }
        }
        return keys;
    }
}
