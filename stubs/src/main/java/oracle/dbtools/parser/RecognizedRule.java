/*
 * Stand-in for the SQL parser's rule in recognition (oracle.dbtools.parser.RecognizedRule): the rule head
 * and how far into the rule the recogniser is.
 */
package oracle.dbtools.parser;

public class RecognizedRule {
    public String head;
    public int pos;

    public RecognizedRule(String head, int pos) {
        this.head = head;
        this.pos = pos;
    }

    @Override
    public String toString() {
        return head + "@" + pos;
    }
}
