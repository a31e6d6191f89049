/*
 * Stand-in for the SQL parser's lexer (oracle.dbtools.parser.LexerToken): a plain lexer for SQL (default),
 * Arbori (dialect 57: also // comments) and JSON (dialect 161: "..." strings with backslash escapes).
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class LexerToken {
    public static final int SQL = 0, ARBORI = 57, JSON = 161;

    public String content;
    public int begin;
    public int end;
    public Token type;
    /** true when only blanks and comments stand between the last line break (or the text start) and the token */
    public boolean startsLine;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    @Override
    public String toString() {
        return content + "  [" + begin + "," + end + ")  " + type;
    }

    /** @return the tokens of text without blanks and comments */
    public static List<LexerToken> parse(String text) {
        return parse(text, false, SQL);
    }

    public static List<LexerToken> parse(String text, boolean keepWsAndComments) {
        return parse(text, keepWsAndComments, SQL);
    }

    public static List<LexerToken> parse(String text, boolean keepWsAndComments, int dialect) {
        List<LexerToken> ret = new ArrayList<>();
        int n = text.length();
        int i = 0;
        boolean lineStart = true;
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            Token type;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(text.charAt(j)))
                    j++;
                type = Token.WS;
            } else if (dialect != JSON && (text.startsWith("--", i) || dialect == ARBORI && text.startsWith("//", i))) {
                while (j < n && text.charAt(j) != '\n')
                    j++;
                type = Token.LINE_COMMENT;
            } else if (dialect != JSON && text.startsWith("/*", i)) {
                int e = text.indexOf("*/", i + 2);
                j = e < 0 ? n : e + 2;
                type = Token.COMMENT;
            } else if (c == '\'' && dialect != JSON) {
                j = quoted(text, i, '\'', false);
                type = Token.QUOTED_STRING;
            } else if (c == '"') {
                j = quoted(text, i, '"', dialect != SQL);
                type = Token.DQUOTED_STRING;
            } else if (Character.isDigit(c)) {
                while (j < n && Character.isDigit(text.charAt(j)))
                    j++;
                if (j + 1 < n && text.charAt(j) == '.' && Character.isDigit(text.charAt(j + 1))) {
                    j++;
                    while (j < n && Character.isDigit(text.charAt(j)))
                        j++;
                }
                if (j < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (text.charAt(k) == '+' || text.charAt(k) == '-'))
                        k++;
                    if (k < n && Character.isDigit(text.charAt(k))) {
                        j = k;
                        while (j < n && Character.isDigit(text.charAt(j)))
                            j++;
                    }
                }
                type = Token.DIGITS;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#' && dialect == SQL) {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#".indexOf(text.charAt(j)) >= 0))
                    j++;
                type = Token.IDENTIFIER;
            } else {
                for (String op : OPERATORS)
                    if (text.startsWith(op, i)) {
                        j = i + op.length();
                        break;
                    }
                type = Token.OPERATION;
            }
            boolean skipped = type == Token.WS || type == Token.COMMENT || type == Token.LINE_COMMENT;
            if (keepWsAndComments || !skipped) {
                LexerToken t = new LexerToken(text.substring(i, j), i, j, type);
                t.startsLine = lineStart;
                ret.add(t);
            }
            if (type == Token.WS && text.substring(i, j).indexOf('\n') >= 0)
                lineStart = true;
            else if (!skipped)
                lineStart = false;
            i = j;
        }
        return ret;
    }

    private static final String[] OPERATORS = { "...", "->", "||", ":=", "=>", "<=", ">=", "!=", "<>", ".." };

    /** @return the offset past the closing quote (the text end when unterminated) */
    private static int quoted(String text, int i, char q, boolean backslash) {
        int j = i + 1;
        while (j < text.length()) {
            char c = text.charAt(j);
            if (backslash && c == '\\') {
                j += 2;
                continue;
            }
            if (c == q) {
                if (!backslash && j + 1 < text.length() && text.charAt(j + 1) == q) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return text.length();
    }

    /** @return true when the token is a quoted string that lacks its closing quote */
    public boolean isUnterminated() {
        if (type != Token.QUOTED_STRING && type != Token.DQUOTED_STRING && type != Token.COMMENT)
            return false;
        if (type == Token.COMMENT)
            return content.length() < 4 || !content.endsWith("*/");
        char q = content.charAt(0);
        return content.length() < 2 || content.charAt(content.length() - 1) != q;
    }

    /** @return the token holding the char offset, else the first one after it (null past the end) */
    public static LexerToken getTokenAtCharOffset(List<LexerToken> src, int offset) {
        for (LexerToken t : src)
            if (offset < t.end)
                return t;
        return null;
    }

    /** @return index of the token holding the char offset, else of the first one after it */
    public static int char2lex(List<LexerToken> src, int pos) {
        return char2lex(src, pos, false);
    }

    /** As {@link #char2lex(List, int)}; with endInclusive a token ending right at pos counts as holding it */
    public static int char2lex(List<LexerToken> src, int pos, boolean endInclusive) {
        for (int i = 0; i < src.size(); i++) {
            LexerToken t = src.get(i);
            if (pos < t.end || endInclusive && pos == t.end)
                return i;
        }
        return src.size();
    }
}
