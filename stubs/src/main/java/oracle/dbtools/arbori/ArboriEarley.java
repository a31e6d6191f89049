/*
 * Stand-in for the Arbori language grammar (returned by oracle.dbtools.arbori.Program.getArboriParser()):
 * recognises the statements of an Arbori program (lexer dialect 57):
 *   program   := statement*
 *   statement := rule | js_block | connect
 *   rule      := name ':' predicate ['->' js_block] ';'
 *   js_block  := '{' JavaScript '}' [';']
 *   connect   := 'connect' "file name"
 * Nodes: program, statement (with rule, js_block or connect), rule_name, predicate, action (a js_block); a program
 * of one statement is that statement.
 */
package oracle.dbtools.arbori;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

class ArboriEarley extends Earley {
    static final ArboriEarley instance = new ArboriEarley();

    private ArboriEarley() {
        for (String s : new String[] { "program", "statement", "rule", "js_block", "connect", "rule_name", "predicate", "action" })
            symbol(s);
    }

    @Override
    protected ParseNode recognize(List<LexerToken> src, Matrix m) {
        ParseNode root = node(0, src.size(), "program");
        int i = 0;
        while (i < src.size()) {
            String first = src.get(i).content;
            if ("{".equals(first)) {
                int close = block(src, i, m);
                int to = close + 1 < src.size() && ";".equals(src.get(close + 1).content) ? close + 2 : close + 1;
                root.addChild(node(i, Math.min(to, src.size()), "statement", "js_block"));
                i = to;
            } else if ("connect".equals(first.toLowerCase(Locale.ROOT)) && i + 1 < src.size()
                    && src.get(i + 1).type == Token.DQUOTED_STRING) {
                root.addChild(node(i, i + 2, "statement", "connect"));
                i += 2;
            } else if ((src.get(i).type == Token.IDENTIFIER || src.get(i).type == Token.DQUOTED_STRING)
                    && i + 1 < src.size() && ":".equals(src.get(i + 1).content)) {
                ParseNode rule = node(i, i, "statement", "rule");
                rule.addChild(node(i, i + 1, "rule_name"));
                int j = i + 2;
                int depth = 0;
                while (j < src.size() && !(depth == 0 && ("->".equals(src.get(j).content) || ";".equals(src.get(j).content)))) {
                    String c = src.get(j).content;
                    if ("(".equals(c) || "[".equals(c))
                        depth++;
                    else if (")".equals(c) && 0 < depth)
                        depth--;
                    j++;
                }
                if (j == i + 2)
                    m.error(j, "predicate expected");
                else
                    rule.addChild(node(i + 2, j, "predicate"));
                if (j < src.size() && "->".equals(src.get(j).content)) {
                    j++;
                    if (j < src.size() && "{".equals(src.get(j).content)) {
                        int close = block(src, j, m);
                        rule.addChild(node(j, Math.min(close + 1, src.size()), "action", "js_block"));
                        j = close + 1;
                    } else
                        m.error(j, "'{' expected");
                }
                if (j < src.size() && ";".equals(src.get(j).content))
                    j++;
                else
                    m.error(j, "';' expected");
                rule.to = Math.min(j, src.size());
                root.addChild(rule);
                i = rule.to;
            } else {
                m.error(i, "rule, JavaScript block or connect expected");
                return root;
            }
        }
        merge(root);
        return root;
    }
}
