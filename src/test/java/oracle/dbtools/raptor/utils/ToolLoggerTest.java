/*
 * Drives ToolLogger through nested tool, process and step calls with a warning and a chained
 * exception, closes it, then reads the file back. The checks cover the file name (tool name plus
 * start time) and the start and end lines. They also cover the step lines, the WARNING prefix, and
 * the logged cause of the exception.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool log file, named after the tool and its start time, with steps, warnings and exceptions. */
class ToolLoggerTest {

    @TempDir
    Path dir;

    @Test
    void logsToolProcessAndSteps() throws IOException {
        // The log goes under the temporary directory, named from "export" and the logger's start
        // time.
        ToolLogger log = new ToolLogger("export", "UTF-8", null, dir.toString());
        // A plain newline terminator makes the file split cleanly into the lines read below.
        log.setTerm("\n");
        log.logToolStart("Export");
        log.logProcessStart("tables");
        log.logStepStart("EMP");
        log.logWarning("2 rows skipped");
        // The test expects the wrapped SQLException cause to appear on its own Exception line.
        log.logException(new IOException("outer", new SQLException("ORA-00942: table or view does not exist")));
        log.logStepEnd();
        log.logProcessEnd();
        log.logToolEnd();
        // The log is closed before reading so its contents are on disk.
        log.closeLog();

        File file = log.getFile();
        assertEquals(dir.resolve("export_" + log.getStartTime() + ".log").toFile(), file);
        List<String> lines = Files.readAllLines(file.toPath());
        // The start line is the second line of the file, not the first.
        assertEquals("Export started at " + log.getStartTime(), lines.get(1));
        assertTrue(lines.contains("Process tables started") && lines.contains("Step EMP ended"), lines.toString());
        assertTrue(lines.contains("WARNING: 2 rows skipped"), lines.toString());
        assertTrue(lines.contains("Exception: java.sql.SQLException: ORA-00942: table or view does not exist"),
                lines.toString());
        assertTrue(lines.get(lines.size() - 1).startsWith("Export ended at "));
    }
}
