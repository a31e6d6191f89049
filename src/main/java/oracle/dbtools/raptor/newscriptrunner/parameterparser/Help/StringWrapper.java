package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

/**
 * Wraps help text at word boundaries to a line width, indenting each line.
 */
public final class StringWrapper {

    private StringWrapper() {
    }

    /**
     * @return the text wrapped to {@code width} columns, every line starting with {@code indent}
     */
    public static String wrapString(String text, int width, String indent) {
        return wrapString(text, width, indent, true);
    }

    /**
     * @param indentFirst false when the text continues the current line: its first line is not indented and the
     *        result ends with a line separator, so that what follows starts on a new line
     */
    public static String wrapString(String text, int width, String indent, boolean indentFirst) {
        String sep = System.lineSeparator();
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // The -1 limit keeps trailing empty lines as paragraphs; a null text wraps as null.
        for (String paragraph : String.valueOf(text).split("\\R", -1)) {
            // A continued first line keeps one leading space, e.g. " {a|b}".
            StringBuilder line = new StringBuilder(!first || indentFirst ? indent : paragraph.startsWith(" ") ? " " : "");
            int empty = line.length();
            for (String word : paragraph.trim().split("\\s+")) {
                // A word longer than the width gets a line of its own, unbroken.
                if (line.length() > empty && line.length() + 1 + word.length() > width) {
                    out.append(line).append(sep);
                    line.setLength(0);
                    line.append(indent);
                    empty = line.length();
                }
                line.append(line.length() > empty ? " " : "").append(word);
            }
            out.append(line).append(sep);
            first = false;
        }
        // Drops the last separator; continuation mode adds it back.
        out.setLength(out.length() - sep.length());
        return indentFirst ? out.toString() : out.append(sep).toString();
    }
}
