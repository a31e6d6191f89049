/*
 * Runs the `extract` command through the launcher against a product home built in a temporary
 * folder. Before each test, an installer jar is written into an ords.war whose location is set as
 * a system property, and standard output is captured. The tests check which jar entries land in
 * the target folder, the prompt on standard input, the exit codes for usage errors, and the
 * command listing. After each test, the property and the standard streams are restored, so later
 * tests in the same JVM see the real ones.
 */
package oracle.dbtools.installer.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.ProductHome;
import oracle.dbtools.entrypoint.Launcher;

/**
 * The {@code extract} command, run through the launcher on a product home
 * holding an ords.war with an installer jar.
 */
class ExtractCommandTest {
    @TempDir
    Path dir;

    /**
     * Collects all launcher output, so the tests can check messages and prompts.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private InputStream stdin;

    @BeforeEach
    void productHome() throws IOException {
        // The jar is built in memory. Each entry's content is "-- " plus its name, so a file read
        // back shows which entry it came from.
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            // The entries mix what extraction keeps (.sql, .pls and .plb under db/) with what it
            // must skip (a text file, the export, import and upgrade/templates folders, and a
            // class file outside db/).
            for (String name : new String[] { "db/a.sql", "db/core/b.pls", "db/core/c.plb", "db/readme.txt", "db/export/x.sql",
                    "db/import/y.sql", "db/upgrade/templates/t.sql", "oracle/X.class" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("-- " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Path home = Files.createDirectories(dir.resolve("home"));
        try (ZipOutputStream war = new ZipOutputStream(Files.newOutputStream(home.resolve("ords.war")))) {
            // This web.xml entry stays empty: the next putNextEntry closes it before the jar bytes
            // are written.
            war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            war.putNextEntry(new ZipEntry("WEB-INF/lib/ords-installer-1.0.jar"));
            war.write(jar.toByteArray());
        }
        // Points the launcher at this home; restore() clears it again.
        System.setProperty(ProductHome.PROPERTY, home.toString());
        // The originals are kept so that restore() can put them back, including any stdin a test
        // replaced.
        stdout = System.out;
        stdin = System.in;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.clearProperty(ProductHome.PROPERTY);
        System.setOut(stdout);
        System.setIn(stdin);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Checks the expected layout: the db/ prefix is dropped, subfolders are kept, and only script
     * extensions outside the skipped folders are copied.
     */
    private void assertExtracted(Path scripts) throws IOException {
        assertEquals("-- db/a.sql", Files.readString(scripts.resolve("a.sql")));
        assertTrue(Files.exists(scripts.resolve("core/b.pls")));
        assertTrue(Files.exists(scripts.resolve("core/c.plb")));
        assertFalse(Files.exists(scripts.resolve("readme.txt")));
        assertFalse(Files.exists(scripts.resolve("export")));
        assertFalse(Files.exists(scripts.resolve("import")));
        assertFalse(Files.exists(scripts.resolve("upgrade/templates")));
    }

    @Test
    void extractsScriptsToTheFolderGiven() throws IOException {
        Path folder = dir.resolve("myscripts");
        // Exit code 0 means success; the scripts go into a "scripts" subfolder of the folder
        // given, and the installer jar itself is not left there.
        assertEquals(0, Launcher.run("extract", "scripts", "--script-folder", folder.toString()));
        assertExtracted(folder.resolve("scripts"));
        assertFalse(Files.exists(folder.resolve("ords-installer-1.0.jar")));
        assertTrue(output().contains("The scripts were extracted to " + folder), output());
    }

    @Test
    void asksForTheFolderOnStandardInput() throws IOException {
        Path folder = dir.resolve("asked");
        // The folder answers the prompt that is printed when no --script-folder is given.
        System.setIn(new ByteArrayInputStream((folder + "\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, Launcher.run("extract", "scripts"));
        assertTrue(output().contains("Enter the folder for the scripts ["), output());
        assertExtracted(folder.resolve("scripts"));

        Path named = dir.resolve("scripts");
        // With -i and a folder given, an empty line answers the prompt. The scripts are then
        // expected directly in the named folder, whose last part is already "scripts".
        System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, Launcher.run("extract", "scripts", "-i", "--script-folder", named.toString()));
        assertExtracted(named);
    }

    @Test
    void hintsUsageAndErrors() throws IOException {
        // A missing subcommand exits with 2 and prints the usage; --help exits with 0 and lists
        // the options.
        assertEquals(2, Launcher.run("extract"));
        assertTrue(output().contains("extract scripts"), output());

        assertEquals(0, Launcher.run("extract", "scripts", "--help"));
        assertTrue(output().contains("--script-folder <path>"), output());
        assertTrue(output().contains("--interactive, -i"), output());

        // An unknown option is a usage error, so the exit code is 2.
        assertEquals(2, Launcher.run("extract", "scripts", "--no-such-option"));

        // Without ords.war there is nothing to extract from, and the command fails with exit code
        // 1.
        Files.delete(dir.resolve("home/ords.war"));
        assertEquals(1, Launcher.run("extract", "scripts", "--script-folder", dir.resolve("none").toString()));
    }

    @Test
    void listsTheCommands() {
        assertEquals(2, Launcher.run());
        assertTrue(output().contains("extract"), output());
        // Clears the captured output, so the second check sees only what the unknown command
        // printed.
        out.reset();
        assertEquals(2, Launcher.run("no-such-command"));
        assertTrue(output().contains("extract"), output());
    }
}
