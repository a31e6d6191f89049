/*
 * Declares an export-style command model, made of sub-commands that each map option names to
 * validated parameters. The tests feed command lines through CommandParser.loadParams, which
 * stores the results in the context's parameter instance under a set name. parse reads that map
 * back. They check aliases, defaults, case folding, validation failures, generated help, and
 * validators that need a live database connection.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.ArgumentOptions;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.Help.AbstractCommandConstants;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.Help.CommandHelp;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ParameterFailedValidationException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parser.CommandParser;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.ConnectionNotValidException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.BooleanValidator;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.DbSchemaValidator;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.DbSimpleNameValidator;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.IntegerValidator;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.validators.StringValidator;
import oracle.jdbc.stub.Server;

/** The command-option parser and its help text. */
class CommandParserTest {

    /** A command with sub-commands and dash options, as a command's options class declares them. */
    public static class ExportOptions extends AbstractCommandConstants {
        /**
         * Maps each sub-command to its options; LinkedHashMap keeps declaration order.
         */
        static final Map<String, Map<String, StandardParameter>> MODEL = new LinkedHashMap<>();
        static {
            Map<String, StandardParameter> table = new LinkedHashMap<>();
            // name is required and folded to upper case, rows defaults to 100 and only accepts 10,
            // 100 or 1000, ddl is a boolean defaulting to false, and owner and tag use
            // database-aware validators.
            table.put("name", StandardParameter.withValidator(StringValidator.class).isStandard().isRequired(true)
                    .paramCase(StandardParameter.CASE.UPPER).build());
            table.put("rows", StandardParameter.withValidator(IntegerValidator.class).isStandard().defaultValue("100")
                    .allowedValues("10,100,1000").build());
            table.put("ddl", StandardParameter.withValidator(BooleanValidator.class).isStandard().defaultValue("false").build());
            table.put("owner", StandardParameter.withValidator(DbSchemaValidator.class).isStandard().build());
            table.put("tag", StandardParameter.withValidator(DbSimpleNameValidator.class).isStandard().build());
            MODEL.put("table", table);
            // schema is a sub-command with no options.
            MODEL.put("schema", new LinkedHashMap<>());
        }

        @Override public String getBackupHelpPropertiesFilename() { return null; }
        /**
         * Help lookups use this bundle name; the help test only checks that the listing names both
         * sub-commands and shows !TABLE!.
         */
        @Override public String getHelpPropertiesFilename() { return "no.such.ExportHelp"; }
        @Override public String getParameterSetName() { return "export.parms"; }
        @Override public String getBaseCommandName() { return "export"; }
        @Override public String getBaseCommandShortName() { return "exp"; }
        @Override public Map<String, Map<String, StandardParameter>> getCommandModel() { return MODEL; }
        /**
         * n is a short alias for the name option, and tab stands for the table sub-command.
         */
        @Override public Map<String, String> getParameterAliases() { return Map.of("n", "name"); }
        @Override public Map<String, String> getCommandAliases() { return new HashMap<>(Map.of("tab", "table")); }
    }

    private final ScriptRunnerContext ctx = new ScriptRunnerContext();

    /**
     * The same set name is used for loading and reading back, and each call reuses the one
     * context.
     */
    private Map<String, Object> parse(String line) throws Exception {
        CommandParser.loadParams("export.parms", line, ctx, ExportOptions.class);
        return ctx.getParameterInstance().getParameters("export.parms");
    }

    @Test
    void parsesOptionsWithAliasesDefaultsAndCase() throws Exception {
        // tab resolves to table under the COMMAND key, -n to name, and emp is upper-cased. The
        // bare flag -ddl becomes "true", and rows gets its default of "100".
        Map<String, Object> p = parse("export tab -n emp -ddl");
        assertEquals("table", p.get(CommandParserConstants.COMMAND));
        assertEquals("EMP", p.get("name"));
        assertEquals("true", p.get("ddl"));
        assertEquals("100", p.get("rows"));
        // A double-quoted value keeps its case and its quotes.
        assertEquals("\"Mixed\"", parse("export table -name \"Mixed\" -rows 10").get("name"));
    }

    @Test
    void rejectsBadOptions() {
        // Each line fails one check: rows 5 is not an allowed value, name is given twice, colour
        // is no option, and the last line lacks the required name (only some exception is expected
        // there).
        assertThrows(ParameterFailedValidationException.class, () -> parse("export table -name a -rows 5"));
        assertThrows(ParameterFailedValidationException.class, () -> parse("export table -name a -name b"));
        assertThrows(ParameterFailedValidationException.class, () -> parse("export table -name a -colour red"));
        assertThrows(Exception.class, () -> parse("export table -rows 10"));
    }

    @Test
    void helpSyntaxAndExampleOfACommand() throws Exception {
        // The -syntax flag asks for the syntax form of the argument command's help.
        CommandParser.loadParams(ArgumentOptions.CMD_PARMS, "argument help argument -syntax", ctx, ArgumentOptions.class);
        String syntax = new CommandHelp(ctx, ArgumentOptions.class).getCommandHelp().replaceAll("\u001B\\[\\d+m", "");
        assertTrue(syntax.contains("Syntax: \n    argument|arg argument|arg <arg_num {REQUIRED}> <action\n    {REQUIRED}"
                + " {default|prompt}> <action_value"), syntax);
        CommandParser.loadParams(ArgumentOptions.CMD_PARMS, "argument help argument -ex", ctx, ArgumentOptions.class);
        String example = new CommandHelp(ctx, ArgumentOptions.class).getCommandHelp();
        // The -ex flag yields the example wrapped in ANSI yellow (33) and reset (0) codes.
        assertTrue(example.contains("\u001B[33margument 1 default SCOTT\u001B[0m"), example);

        // export help with no topic lists the sub-commands.
        parse("export help");
        String list = new CommandHelp(ctx, ExportOptions.class).getCommandHelp();
        assertTrue(list.contains("table") && list.contains("schema") && list.contains("!TABLE!"), list);
    }

    @Test
    void databaseValidatorsAskTheDatabase(@TempDir Path dir) throws Exception {
        // With no connection set on the context, the schema check throws
        // ConnectionNotValidException.
        assertThrows(ConnectionNotValidException.class, () -> parse("export table -name a -owner hr"));
        org.h2.tools.Server server = Server.start(0, dir.toString());
        String url = "jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/xe";
        try (Connection conn = DriverManager.getConnection(url, "hr", "hr")) {
            ctx.setCurrentConnection(conn, url);
            // owner hr passes against the connected database and keeps its case, since no case
            // rule is set for it; emp_1 passes as a simple name.
            assertEquals("hr", parse("export table -name a -owner hr -tag emp_1").get("owner"));
            // nobody is not found as a schema, and 1abc fails the simple-name check.
            assertThrows(ParameterFailedValidationException.class, () -> parse("export table -name a -owner nobody"));
            assertThrows(ParameterFailedValidationException.class, () -> parse("export table -name a -tag 1abc"));
        } finally {
            server.stop();
        }
    }
}
