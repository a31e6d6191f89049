/*
 * Stand-in for the dictionary outline grammar (oracle.dbtools.parser.dictionary.DictionaryEarley): recognises
 * a .dict file, i.e. an optional connect command and the object type headers "Tables: ...":
 *   dictionary := [connect] type*
 *   type       := header words ':' [filter] (more | content)      labelled <type>_node, e.g. table_node
 *   (the header words and ':' on one line, so a list's last name before a header is not read into it)
 *   filter     := '[' condition ']'                              (NAME in a condition labelled 'NAME')
 *   content    := object (',' object)*        (users_content for Other Users: user (',' user)*)
 *   object     := object_name                 user := user_name (more | content of type*)
 *   more       := '...'
 * Other Datatypes hold a content of nested types.
 */
package oracle.dbtools.parser.dictionary;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

public class DictionaryEarley extends Earley {
    private static DictionaryEarley instance;

    public static synchronized Earley getInstance() {
        if (instance == null)
            instance = new DictionaryEarley();
        return instance;
    }

    private DictionaryEarley() {
        for (String s : new String[] { "dictionary", "sqlplus_command", "connect", "content", "users_content", "user",
                "more", "object", "object_name", "user_name", "filter", "condition", "'NAME'" })
            symbol(s);
    }

    private List<LexerToken> src;
    private Matrix m;

    @Override
    protected synchronized ParseNode recognize(List<LexerToken> src, Matrix m) {
        this.src = src;
        this.m = m;
        ParseNode root = node(0, src.size(), "dictionary");
        int i = 0;
        if (word(0).equals("CONNECT") || word(0).equals("CONN")) {
            int j = 1;
            while (j < src.size() && !src.get(j).startsLine)
                j++;
            root.addChild(node(0, j, "sqlplus_command", "connect"));
            i = j;
        }
        i = types(i, root);
        if (i < src.size())
            m.error(i, "object type header expected");
        return root;
    }

    private String word(int i) {
        return i < src.size() ? src.get(i).content.toUpperCase(Locale.ROOT) : "";
    }

    /** @return the node symbol of a header such as "Package Bodies" -> package_body_node */
    static String typeSymbol(String header) {
        StringBuilder ret = new StringBuilder();
        for (String w : header.toLowerCase(Locale.ROOT).split(" ")) {
            if (w.endsWith("ies"))
                w = w.substring(0, w.length() - 3) + "y";
            else if (w.endsWith("xes"))
                w = w.substring(0, w.length() - 2);
            else if (w.endsWith("s") && !"users".equals(w) && !"datatypes".equals(w))
                w = w.substring(0, w.length() - 1);
            ret.append(ret.length() == 0 ? "" : "_").append(w);
        }
        return ret + "_node";
    }

    /** Recognises type nodes from i; @return the position after them */
    private int types(int i, ParseNode parent) {
        while (i < src.size()) {
            int j = i;
            StringBuilder header = new StringBuilder();
            while (j < src.size() && src.get(j).type == Token.IDENTIFIER) {
                header.append(header.length() == 0 ? "" : " ").append(src.get(j).content);
                j++;
            }
            if (j == i || j >= src.size() || !":".equals(src.get(j).content))
                return i;
            String symbol = typeSymbol(header.toString());
            ParseNode type = node(i, i, symbol);
            j++;
            m.expect(j, "filter", 0);
            if ("[".equals(word(j))) {
                int close = j + 1;
                while (close < src.size() && !"]".equals(src.get(close).content))
                    close++;
                ParseNode filter = type.addChild(node(j, Math.min(close + 1, src.size()), "filter"));
                m.expect(j + 1, "condition", 0);
                if (j + 1 < close) {
                    ParseNode condition = filter.addChild(node(j + 1, close, "condition"));
                    for (int k = j + 1; k < close; k++)
                        if ("NAME".equals(word(k)))
                            condition.addChild(node(k, k + 1, "'NAME'"));
                }
                if (close >= src.size())
                    m.error(j, "missing ']'");
                j = close + 1;
            }
            if ("...".equals(word(j))) {
                type.addChild(node(j, j + 1, "more"));
                j++;
            } else if (symbol.equals("other_datatypes_node")) {
                j = nested(j, type);
            } else {
                boolean users = symbol.equals("other_users_node");
                ParseNode content = node(j, j, users ? "users_content" : "content");
                j = list(j, content, users);
                if (content.from < content.to)
                    type.addChild(content);
            }
            type.to = j;
            parent.addChild(type);
            i = j;
        }
        return i;
    }

    /** Recognises type nodes from j into a content node of parent (added when not empty); @return the position after them */
    private int nested(int j, ParseNode parent) {
        ParseNode content = node(j, j, "content");
        content.to = types(j, content);
        if (j < content.to)
            parent.addChild(content);
        return content.to;
    }

    /** @return true when the identifiers from i, on its line, are followed by ':' */
    private boolean isHeader(int i) {
        int j = i;
        while (j < src.size() && src.get(j).type == Token.IDENTIFIER && (j == i || !src.get(j).startsLine))
            j++;
        return i < j && j < src.size() && ":".equals(src.get(j).content);
    }

    /** Recognises comma separated objects (or users) from i into content; @return the position after them */
    private int list(int i, ParseNode content, boolean users) {
        int j = i;
        while (j < src.size() && (src.get(j).type == Token.IDENTIFIER || src.get(j).type == Token.DQUOTED_STRING)
                && (users ? j + 1 == src.size() || "...".equals(word(j + 1)) || ",".equals(word(j + 1)) || isHeader(j + 1) : !isHeader(j))) {
            if (users) {
                ParseNode user = node(j, j + 1, "user");
                user.addChild(node(j, j + 1, "user_name"));
                j++;
                if ("...".equals(word(j))) {
                    user.addChild(node(j, j + 1, "more"));
                    j++;
                } else
                    j = nested(j, user);
                user.to = j;
                content.addChild(user);
            } else {
                ParseNode object = node(j, j + 1, "object");
                object.addContent("object_name");
                content.addChild(object);
                j++;
            }
            content.to = j;
            if (!",".equals(word(j)))
                break;
            j++;
        }
        return content.to;
    }
}
