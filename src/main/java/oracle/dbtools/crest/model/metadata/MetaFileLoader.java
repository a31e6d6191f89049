package oracle.dbtools.crest.model.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Loads the option pages and style sheets of the Data Modeler web pages from the classpath. Only the files named
 * here are served, whatever name the URL carries.
 */
public final class MetaFileLoader {

    /** Set by the servlets when the files are served to the web. */
    public static boolean DMWEB = false;

    /**
     * Allow-lists of the only loadable names. A URL naming any other file, a path with slashes
     * included, is answered with an empty string and never reaches getResourceAsStream.
     */
    private static final Set<String> HTML = Set.of("dm_ddl_options.html", "dbms_md_options.html");
    private static final Set<String> CSS = Set.of("osddm_main.css", "osddm_tree.css");

    private MetaFileLoader() {
    }

    /**
     * @return the page's text, or an empty string when it is not one of the option pages
     */
    public static String getHTMLresurceAsString(String name) throws IOException {
        return HTML.contains(name) ? load(name) : "";
    }

    /**
     * @return the style sheet's text, or an empty string when it is not one of the report style sheets
     */
    public static String getCSSresurceAsString(String name) throws IOException {
        return CSS.contains(name) ? load(name) : "";
    }

    private static String load(String name) throws IOException {
        // The name is relative, so it resolves beside this class in its package. A listed file
        // that is absent comes back as null and is answered with an empty string.
        try (InputStream in = MetaFileLoader.class.getResourceAsStream(name)) {
            // Decoded as UTF-8 to match the charset the servlets declare.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
