/*
 * Builds the SQL text and bind parameters that change or fetch one row of a table or view, each
 * returned as a copy of the given metadata with the SQL as its content and the binds added as its
 * parameters. Insert, update and merge walk the columns, skip virtual ones, and pair each quoted
 * column name with a bind named after it, while keyCondition adds one equality per key column.
 * Parameters are collected in a LinkedHashMap keyed by bind name, so a column bound twice, like
 * the merge key in both its on clause and its insert, yields a single parameter. Each method
 * starts its own map, so the instance keeps no per-call state and GENERIC can be shared.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The statements that change the rows of a table or view: an insert of the stored columns, an update of the
 * non-key columns of the row with the key, and for an upsert a {@code merge} on the key.
 */
public class ObjectGenericStatements implements ObjectStatementGenerator {
    /**
     * Shared instance; ObjectItemGenerator uses it for the item query and the delete, and
     * ObjectStatements uses it to quote names.
     */
    public static final ObjectGenericStatements GENERIC = new ObjectGenericStatements();

    protected ObjectGenericStatements() {
    }

    @Override
    public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new LinkedHashMap<>();
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        for (JDBCTabularGeneratorMetadata.Column column : metadata.columns()) {
            // A virtual column gets no entry in the column list, the values or the parameters.
            if (!column.virtual()) {
                columns.add(id(column));
                values.add(bv(column));
                addParameter(params, p(column));
            }
        }
        // For table EMP with columns ID and NAME this gives insert into "EMP" ("ID", "NAME")
        // values (:ID, :NAME).
        return statement(metadata, params, "insert into " + quoted(metadata.objectName()) + " (" + columns
                + ") values (" + values + ")");
    }

    @Override
    public JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new LinkedHashMap<>();
        StringJoiner set = new StringJoiner(", ");
        // Key columns stay out of the set clause; keyCondition puts them in the where clause and
        // adds their parameters to the same map, after the set parameters.
        for (JDBCTabularGeneratorMetadata.Column column : metadata.nonKeyColumns()) {
            if (!column.virtual()) {
                set.add(id(column) + " = " + bv(column));
                addParameter(params, p(column));
            }
        }
        return statement(metadata, params, "update " + quoted(metadata.objectName()) + " set " + set + " where "
                + keyCondition(metadata, params, ""));
    }

    @Override
    public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new LinkedHashMap<>();
        StringJoiner set = new StringJoiner(", ");
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        for (JDBCTabularGeneratorMetadata.Column column : metadata.columns()) {
            if (column.virtual()) {
                continue;
            }
            // A key column is matched in the on clause, so it is inserted but never updated.
            if (!metadata.keyFields().contains(column.name())) {
                set.add("t." + id(column) + " = " + bv(column));
            }
            columns.add(id(column));
            values.add(bv(column));
            // For a key column keyCondition adds a parameter again under the same name, which
            // replaces this entry but keeps its place, so the map holds one parameter per bind.
            addParameter(params, p(column));
        }
        // For EMP keyed by ID: merge into "EMP" t using dual on (t."ID" = :ID) when matched then
        // update set t."NAME" = :NAME when not matched then insert ("ID", "NAME") values (:ID,
        // :NAME).
        return statement(metadata, params, "merge into " + quoted(metadata.objectName()) + " t using dual on ("
                + keyCondition(metadata, params, "t.") + ") when matched then update set " + set
                + " when not matched then insert (" + columns + ") values (" + values + ")");
    }

    /** @return the metadata of a query of the object's rows narrowed to the row with the key */
    public JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata query) {
        Map<String, ResourceGeneratorParameter> params = new LinkedHashMap<>();
        // The where clause is appended to the query's text as given; ObjectItemGenerator passes
        // the output of collectionQuery, a select with no where clause.
        return statement(query, params, query.content().text() + " where " + keyCondition(query, params, ""));
    }

    /** @return the metadata of the deletion of the row with the key */
    public JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new LinkedHashMap<>();
        return statement(metadata, params, "delete from " + quoted(metadata.objectName()) + " where "
                + keyCondition(metadata, params, ""));
    }

    /**
     * Walks the columns, not keyFields, so the conditions follow column order and a key name that
     * matches no column adds nothing; qualifier is "t." for the merge target and empty otherwise.
     */
    private String keyCondition(JDBCTabularGeneratorMetadata metadata, Map<String, ResourceGeneratorParameter> params,
            String qualifier) {
        StringJoiner key = new StringJoiner(" and ");
        for (JDBCTabularGeneratorMetadata.Column column : metadata.columns()) {
            if (metadata.keyFields().contains(column.name())) {
                key.add(qualifier + id(column) + " = " + bv(column));
                addParameter(params, p(column));
            }
        }
        // With no key column the condition is 1 = 0, which matches no row, so update and delete
        // affect none and the item query finds none.
        return key.length() == 0 ? "1 = 0" : key.toString();
    }

    private static JDBCTabularGeneratorMetadata statement(JDBCTabularGeneratorMetadata metadata,
            Map<String, ResourceGeneratorParameter> params, String sql) {
        // The parameters are added in map order, binds of the change first and key binds last.
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        modified.add(params.values());
        return modified.content(sql).build();
    }

    /** @return the name as a quoted identifier ({@code OWNER.NAME} as two) */
    protected String quoted(String name) {
        StringJoiner quoted = new StringJoiner(".");
        // Each dot-separated part is quoted and any double quote inside is doubled, so HR.EMP
        // becomes "HR"."EMP" and a"b becomes "a""b".
        for (String part : name.split("\\.")) {
            quoted.add('"' + part.replace("\"", "\"\"") + '"');
        }
        return quoted.toString();
    }

    protected String id(JDBCTabularGeneratorMetadata.Column column) {
        return quoted(column.name());
    }

    /** @return the column's bind, named after the column */
    protected String bv(JDBCTabularGeneratorMetadata.Column column) {
        return bv(column.name());
    }

    protected String bv(String name) {
        // Any character other than a letter, digit, _, $ or # becomes an underscore, so the column
        // FIRST NAME binds as :FIRST_NAME.
        return ":" + name.replaceAll("[^A-Za-z0-9_$#]", "_");
    }

    /** @return a parameter of the column's value */
    protected ResourceGeneratorParameterImpl.Builder p(JDBCTabularGeneratorMetadata.Column column) {
        // The parameter is named after the bind without its colon, so it matches the bind in the
        // SQL text.
        return p().name(bv(column).substring(1)).aliasing(column.aliasing()).type(column.type()).type(column.datatype());
    }

    protected ResourceGeneratorParameterImpl.Builder p() {
        return ResourceGeneratorParameterImpl.builder();
    }

    protected void addParameter(Map<String, ResourceGeneratorParameter> params, ResourceGeneratorParameterImpl.Builder parameter) {
        ResourceGeneratorParameter built = parameter.build();
        // A later put of the same name replaces the value but keeps the first position.
        params.put(built.name(), built);
    }
}
