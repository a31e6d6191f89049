package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the arguments of a {@code <script>} element of an installer XML file:
 * its {@code <arg>} child elements, in order, each with {@code ${key}}
 * replaced by the value of the key in the settings.
 */
public final class ScriptXML {
    private static final String ARG = "arg";
    /**
     * The key must be non-empty and ends at the first closing brace; ${} stays as it is.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");

    private ScriptXML() {
    }

    /**
     * @param scriptName the script's name, for the messages
     * @param scriptNode the {@code <script>} element
     * @param params the settings that replace {@code ${key}}
     * @param xmlName the XML file's name, for the messages
     * @return the arguments of the script
     * @throws Exception when an argument names a setting that is not given
     */
    public static List<String> getArguments(String scriptName, Node scriptNode, Map<String, String> params, String xmlName) throws Exception {
        List<String> args = new ArrayList<>();
        NodeList children = scriptNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct child elements named arg count; text, comments and other elements are
            // skipped.
            if (child instanceof Element && ARG.equals(child.getNodeName())) {
                // Trimming happens before the replacement, so whitespace in a setting's value is
                // kept.
                Matcher matcher = PARAMETER.matcher(child.getTextContent().trim());
                StringBuilder arg = new StringBuilder();
                while (matcher.find()) {
                    // A null settings map fails on the first ${key} just as a missing key does; an
                    // arg without any ${key} needs no settings.
                    String value = params == null ? null : params.get(matcher.group(1));
                    if (value == null) {
                        throw new IllegalArgumentException(
                                InstallerMessages.format("ERR_PARAM_NOT_FOUND", matcher.group(1), scriptName, xmlName));
                    }
                    // quoteReplacement keeps dollar signs and backslashes in a value literal.
                    matcher.appendReplacement(arg, Matcher.quoteReplacement(value));
                }
                matcher.appendTail(arg);
                // An arg with empty text still adds an empty argument.
                args.add(arg.toString());
            }
        }
        return args;
    }
}
