/*
 * Runs small scripts through ScriptRunner and captures their output as text. The tests cover the
 * argument command, set and show argument, show connection, show ttitle and help. One
 * ScriptRunnerContext is shared by every run call in a test. Substitution values, the prompt
 * provider and the current connection set in one run therefore carry into the next.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.stub.Server;

/** The script-runner commands (argument, help, set/show argument, show connection, show ttitle) run by the runner. */
class ScriptCommandsTest {

    /**
     * JUnit gives each test a fresh temporary directory; it is the base for nested @ scripts and
     * the H2 data directory.
     */
    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit makes a new test instance per method by default, so the context and its state last
     * only for one test.
     */
    private final ScriptRunnerContext ctx = new ScriptRunnerContext();

    /**
     * Clearing the buffer first makes each call return only the output of its own script, decoded
     * as UTF-8.
     */
    private String run(String script) {
        out.reset();
        ctx.setOutputStream(out);
        new ScriptRunner(ctx, dir).run(script, dir);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void argumentSetsDefaultsAndPromptsOnlyForMissingArguments() {
        // The provider answers only the "Table: " prompt. Argument 1 takes its default and
        // argument 3 keeps its preset value despite "default other", so only argument 2 is
        // prompted, giving "Scott EMP given".
        ctx.setSubstitutionFieldProvider((c, prompt, hidden) -> prompt.equals("Table: ") ? "EMP" : null);
        ctx.getMap().put("3", "given");
        assertEquals("Scott EMP given\n", run("argument 1 default Scott\n"
                + "arg 2 prompt 'Table: ' comment 'table to describe'\nargument 3 default other\nprompt &1 &2 &3"));
    }

    @Test
    void argumentErrorsAreReported() {
        // The checks use startsWith because more output may follow each error message.
        String text = run("argument x default y");
        assertTrue(text.startsWith("The value x of arg_num is not a valid Integer\nThe command failed."), text);
        text = run("argument 1 remember y");
        assertTrue(text.startsWith("The value remember is not valid for action"), text);
        text = run("argument");
        assertTrue(text.startsWith("The required parameter arg_num is missing"), text);
    }

    @Test
    void setArgumentOnRestoresArgumentsAroundNestedScripts() throws Exception {
        // The nested script echoes its own first argument.
        Files.writeString(dir.resolve("sub.sql"), "prompt in sub: &1\n");
        // With argument on, &1 is outer before the call and the nested script sees inner; after it
        // returns, &1 is outer again.
        assertEquals("argument OFF\nin sub: inner\nouter\nargument ON\n", run("show argument\nset argument on\n"
                + "argument 1 default outer\n@sub inner\nprompt &1\nshow argument"));
        // The key is removed so the off case starts with no &1, and the value left after @sub
        // comes from the nested call alone.
        ctx.getMap().remove("1");
        assertEquals("in sub: inner\ninner\n", run("set argument off\n@sub inner\nprompt &1"));
        // An unknown value prints the usage line.
        assertEquals("Usage: SET ARGUMENT ON|OFF\n", run("set argument maybe"));
    }

    @Test
    void showConnectionAndTtitleOnTheStandIn() throws Exception {
        org.h2.tools.Server server = Server.start(0, dir.toString());
        // The URL is built from the port the started server reports.
        String url = "jdbc:oracle:thin:@127.0.0.1:" + server.getPort() + "/xe";
        try (Connection conn = DriverManager.getConnection(url, "hr", "hr")) {
            // Before the context is given the connection, the command reports not connected even
            // though JDBC already holds one.
            assertEquals("SP2-0640: Not connected\n", run("show connection"));
            ctx.setCurrentConnection(conn, url);
            String text = run("show connection");
            // Each property name is followed by its value on an indented line, and the user name
            // is shown in upper case.
            assertTrue(text.startsWith("CONNECTION:\n HR@" + url + " \nCONNECTION_IDENTIFIER:\n 127.0.0.1:"), text);
            assertTrue(text.endsWith("NOLOG:\n false\nPRELIMAUTH:\n false\n"), text);
            // Before any ttitle is set, show prints the OFF text; the short form tti shows the
            // title just set.
            assertEquals("ttitle OFF and is the first few characters of the next SELECT statement\n"
                    + "ttitle Monthly report\n", run("show ttitle\nttitle Monthly report\nshow tti"));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void helpListsTopicsAndShowsCommandHelp() {
        String topics = run("help");
        assertTrue(topics.startsWith("For help on a topic type help <topic>\nList of Help topics available:\n"), topics);
        assertTrue(topics.contains("ARGUMENT") && topics.contains("SHOW") && topics.contains("TTITLE"), topics);
        // ANSI colour escapes are stripped so the text can be matched plainly.
        String argument = run("help argument").replaceAll("\u001B\\[\\d+m", "");
        assertTrue(argument.contains("argument|arg argument") && argument.contains("arg_num")
                && argument.contains("{default|prompt}"), argument);
        assertTrue(run("help set argument").startsWith("SET ARGUMENT ON|OFF\n"));
        assertTrue(run("help set").contains(" ARGUMENT\n"));
        assertTrue(run("help nosuch").startsWith("SP2-0172: No HELP matching this topic was found: NOSUCH\n"));
    }
}
