package oracle.dbtools.common.tash;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template: each {@code {{key}}} is replaced by the value of the key
 * when rendered; a key without a value gives an empty text.
 */
public final class TashTemplate {
    /**
     * Matches "{{name}}" or "{{ name }}"; the key holds no whitespace and no '}'.
     */
    private static final Pattern KEY = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*\\}\\}");

    private final String text;

    TashTemplate(String text) {
        this.text = text;
    }

    public String render(Map<String, String> values) {
        Matcher matcher = KEY.matcher(text);
        StringBuilder rendered = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values literal; a missing key gives "". "Hi {{
            // who }}" with who=Ann gives "Hi Ann".
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(rendered);
        return rendered.toString();
    }

    /**
     * @return the template's text as it is
     */
    @Override
    public String toString() {
        return text;
    }
}
