/*
 * Builds the PL/SQL for inserting into a duality view, reusing the generic object statements for
 * everything else. insertItem walks the non-key columns twice, once for the column list and once
 * for the bind values, and returns the new row's JSON _id through an OUT bind named OBJECT_ID.
 * upsertItem reuses the update statement unchanged.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

public class DualityViewStatements extends ObjectGenericStatements {
	
	DualityViewStatements() {}
	
	public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata) {
		Map<String,ResourceGeneratorParameter> params = new HashMap<String,ResourceGeneratorParameter>();
		JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
		StringBuilder stmt = new StringBuilder();
		stmt.append("declare\n");
		stmt.append(" l_obj_id VARCHAR2(2000);\n");
		stmt.append("begin\n");
		stmt.append(" insert into ");
		stmt.append(quoted(metadata.objectName()));
		stmt.append(" (\n");
		// Counts emitted columns so that a comma goes before every column except the first.
		int colCount = 0;
		Iterator<JDBCTabularGeneratorMetadata.Column> columns = metadata.nonKeyColumns().iterator();
		while( columns.hasNext() ) {
			JDBCTabularGeneratorMetadata.Column column = columns.next();
			if( column.virtual() ) {
				continue;
			}
			if( colCount > 0 ) {
				stmt.append(",\n");
			}
			stmt.append("  ");
			stmt.append(id(column));
			colCount++;
		}
		stmt.append("\n )\n");
		stmt.append(" values (\n");
		// The second pass must skip exactly the same virtual columns as the first, or values would
		// shift against names; with columns A, virtual V, B both lists get two entries, A then B.
		columns = metadata.nonKeyColumns().iterator();
		colCount = 0;
		while( columns.hasNext() ) {
			JDBCTabularGeneratorMetadata.Column column = columns.next();
			if( column.virtual() ) {
				continue;
			}
			if( colCount > 0 ) {
				stmt.append(",\n");
			}
			stmt.append("  ");
			stmt.append(bv(column));
			// Every bind placed in the values list gets a matching parameter definition.
			addParameter(params,p(column));
			colCount++;
		}
		stmt.append("\n )\n");
		stmt.append(" returning\n");
		stmt.append("  ");
		// Reads the generated document's _id out of the data column of the inserted row.
		stmt.append("JSON_VALUE(data,'$._id')");
		stmt.append("\n into\n");
		stmt.append("  ");
		stmt.append("l_obj_id");
		stmt.append(";\n\n");
		stmt.append(" ");
		stmt.append(bv("OBJECT_ID"));
		stmt.append(" := l_obj_id;\n");
		// Declared OUT so the id assigned from l_obj_id flows back to the caller.
		addParameter(params,p().name("OBJECT_ID").type(String.class).access(ParameterAccess.OUT));
		stmt.append("end;");
		// Parameters are added to the builder in one step after the statement text is complete.
		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}
	
	public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
		// An upsert is served by the same statement as an update.
		return updateItem(metadata);
	}
	
	/**
	 * Shared instance; the constructor is package-private.
	 */
	public static DualityViewStatements INSTANCE = new DualityViewStatements();
	
}
