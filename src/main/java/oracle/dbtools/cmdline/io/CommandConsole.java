package oracle.dbtools.cmdline.io;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Talks with the user: the terminal when there is one, else standard input
 * and output, so that answers can be piped in.
 */
public final class CommandConsole {
    private final Secrets secrets;
    private final Console console;

    private CommandConsole(Secrets secrets, Console console) {
        this.secrets = secrets;
        this.console = console;
    }

    /**
     * @param secrets keeps the passwords typed
     * @param console the terminal, or null to use standard input and output
     */
    public static CommandConsole using(Secrets secrets, Console console) {
        return new CommandConsole(secrets, console);
    }

    public void println(Translatable text) throws IOException {
        // Uses the default locale.
        println(text.toString(Locale.getDefault()));
    }

    public void println(String text) {
        System.out.println(text);
    }

    public void print(String text) {
        System.out.print(text);
        // Prompts end without a newline, so flush before the read blocks or the prompt may not
        // appear.
        System.out.flush();
    }

    /**
     * @return the line typed, or null at the end of the input
     */
    public String readLine() throws IOException {
        if (console != null) {
            return console.readLine();
        }
        return readLine(System.in);
    }

    /**
     * Reads a password without showing it when there is a terminal.
     *
     * @return the password as {@link Secrets} keeps it, or null at the end of
     *         the input
     */
    public String readPassword() throws IOException {
        if (console != null) {
            // The terminal does not echo the password.
            return secrets.asText(console.readPassword());
        }
        String line = readLine(System.in);
        // Null is passed on so Prompt can tell the end of the input from an empty line.
        return line == null ? null : secrets.asText(line.toCharArray());
    }

    // reads byte by byte: nothing past the line is taken from the stream
    private static String readLine(InputStream in) throws IOException {
        // Bytes are gathered and decoded together so multi-byte characters decode whole in the
        // default charset.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        // Only the end of input before any byte gives null; an empty line gives "".
        if (b < 0) {
            return null;
        }
        // A last line without a newline is still returned.
        while (b >= 0 && b != '\n') {
            line.write(b);
            b = in.read();
        }
        String text = line.toString(Charset.defaultCharset());
        // Strips one trailing CR so Windows line ends work: "yes\r\n" gives "yes".
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
