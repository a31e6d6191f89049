package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Makes the statements that change the rows of an AutoREST table or view: the metadata with the statement as its
 * content and its binds as parameters.
 */
public interface ObjectStatementGenerator {
    JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata);

    JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata);

    /**
     * Makes one statement that updates the row with the key, or inserts the row when none exists.
     */
    JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata);
}
