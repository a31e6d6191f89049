package oracle.dbtools.cmdline;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import oracle.dbtools.common.util.Text;

/**
 * The kinds of option values.
 */
public final class OptionArguments {
    private OptionArguments() {
    }

    /** A path to a folder or file. */
    public static final OptionArgument<Path> FOLDER = of("<path>", Paths::get);

    /** Any text. */
    public static final OptionArgument<String> STRING = of("<string>", text -> text);

    /** A whole number. */
    public static final OptionArgument<Integer> INT = of("<int>", Integer::valueOf);

    /** Comma-separated values. */
    public static final OptionArgument<List<String>> LIST = of("<list>", Text::commaDelimited);

    /** The name of a database pool. */
    public static final OptionArgument<String> DB_POOL = of("<pool>", text -> {
        // The whole text must match, so an empty name fails; letters, digits, underscore, dot,
        // hyphen and pipe are allowed.
        if (!text.matches("[A-Za-z0-9_.\\-|]+")) {
            throw new IllegalArgumentException(text);
        }
        return text;
    });

    /** A JDBC URL. */
    public static final OptionArgument<String> DB_URL = of("<url>", text -> {
        // The prefix check is case-sensitive, so "JDBC:..." fails.
        if (!text.startsWith("jdbc:")) {
            throw new IllegalArgumentException(text);
        }
        return text;
    });

    /** How the gateway user is used: proxied, direct or disabled. */
    public static final OptionArgument<String> GATEWAY_MODE = of("<proxied|direct|disabled>", text -> {
        // Locale.ROOT keeps the lower-casing the same under every default locale; the lowered form
        // is returned, so "Direct" yields "direct".
        String mode = text.toLowerCase(Locale.ROOT);
        if (!mode.matches("proxied|direct|disabled")) {
            throw new IllegalArgumentException(text);
        }
        return mode;
    });

    private static <T> OptionArgument<T> of(String label, Function<String, T> parser) {
        return new OptionArgument<T>() {
            @Override
            public String label() {
                return label;
            }

            @Override
            public T parse(String text) {
                // Parser failures pass through unchanged; NumberFormatException from INT and
                // InvalidPathException from FOLDER are IllegalArgumentExceptions, as the interface
                // requires.
                return parser.apply(text);
            }
        };
    }
}
