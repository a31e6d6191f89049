package oracle.dbtools.rest.resource.generator.object;

import java.util.StringJoiner;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The statements of the AutoREST handlers: the query of a table's or view's rows, the call of a procedure or
 * function.
 */
@Provides
public class ObjectStatements {
    /** The bind of a function's result. */
    static final String RESULT = "ret$";

    /**
     * @return the metadata with the query of the object's columns as content; with one key column, that column is
     *         also selected as {@code "$.id"}, the items' self link
     */
    public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata metadata) {
        StringJoiner columns = new StringJoiner(", ");
        // With a composite key no single column identifies the item, so the items get no self
        // link.
        if (metadata.keyFields().size() == 1) {
            // For key ID on EMP(ID, NAME) this gives: select "ID" "$.id", "ID", "NAME" from "EMP".
            // The key column is selected twice.
            columns.add(quoted(metadata.keyFields().iterator().next()) + " \"$.id\"");
        }
        for (JDBCTabularGeneratorMetadata.Column column : metadata.columns()) {
            // An aliasing renames the column in the output, as in "NAME" "alias".
            columns.add(quoted(column.name()) + (column.aliasing() == null ? "" : " " + quoted(column.aliasing())));
        }
        return metadata.modify().content("select " + columns + " from " + quoted(metadata.objectName())).build();
    }

    /**
     * @return the metadata with the call of the program (JDBC escape syntax) as content and its arguments as
     *         parameters, a function's result bound to {@code :ret$}
     */
    public ResourceGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata) {
        JDBCCallableGeneratorMetadata.Builder<?> modified = metadata.modify();
        StringJoiner arguments = new StringJoiner(", ", "(", ")");
        boolean function = false;
        for (JDBCCallableGeneratorMetadata.Argument argument : metadata.arguments()) {
            // A function's result binds as ret$ with OUT access and is left out of the call's
            // argument list.
            String name = argument.bindingMode() == BindingMode.RETURN ? RESULT : argument.name();
            if (argument.bindingMode() == BindingMode.RETURN) {
                function = true;
            } else {
                arguments.add(":" + name);
            }
            modified.add(ResourceGeneratorParameterImpl.builder().name(name).aliasing(metadata.getAlias(argument))
                    .access(argument.bindingMode() == BindingMode.RETURN ? ParameterAccess.OUT : argument.direction())
                    .type(argument.type() == null ? String.class : argument.type()).type(argument.datatype()).build());
        }
        String program = quoted(metadata.objectName()) + (metadata.objectCall() == null ? "" : "." + quoted(metadata.objectCall()));
        // For function F(A, B) of P this gives {:ret$ = call "P"."F"(:A, :B)}. With no arguments
        // the joiner still yields ().
        return modified.content("{" + (function ? ":" + RESULT + " = " : "") + "call " + program + arguments + "}").build();
    }

    private static String quoted(String name) {
        return ObjectGenericStatements.GENERIC.quoted(name);
    }
}
