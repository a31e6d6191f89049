package oracle.dbtools.lsp.features;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.Jsonable;

/**
 * The whole token list is built once, in the constructor, from the parser's lexer tokens. toJson
 * only prints it.
 */
public class SemanticTokens implements Jsonable {

    /**
     * Token type codes are indices into this array. Reordering or inserting entries changes every
     * code sent to the client, and the legend given to the client must match.
     */
    public static String[] semanticTokenTypes = new String[]{
            "namespace",       // For identifiers that declare or reference a namespace, module, or package.
            "type",            // For identifiers that declare or reference a type that is not covered above.
            "class",           // For identifiers that declare or reference a class type.
            "enum",            // For identifiers that declare or reference an enumeration type.
            "interface",       // For identifiers that declare or reference an interface type.
            "struct",          // For identifiers that declare or reference a struct type.
            "typeParameter",   // For identifiers that declare or reference a type parameter.
            "parameter",       // For identifiers that declare or reference a function or method parameters.
            "variable",        // For identifiers that declare or reference a local or global variable.
            "property",        // For identifiers that declare or reference a member property, member field, or member variable.
            "enumMember",      // For identifiers that declare or reference an enumeration property, constant, or member.
            "event",           // For identifiers that declare an event property.
            "function",        // For identifiers that declare a function.
            "method",          // For identifiers that declare a member function or method.
            "macro",           // For identifiers that declare a macro.
            "keyword",         // For tokens that represent a language keyword.
            "modifier",        // For tokens that represent a language modifier.
            "comment",         // For tokens that represent a comment.
            "string",          // For tokens that represent a string literal.
            "number",          // For tokens that represent a number literal.
            "regexp",          // For tokens that represent a regular expression literal.
            "operator",        // For tokens that represent an operator.
    };

    /**
     * Each static below caches one index, with -1 meaning not yet looked up. The lookup is by
     * name, so the cached value follows any reordering of semanticTokenTypes.
     */
    public static int keyword = -1;

    int keyword() {
        if (keyword == -1) keyword = Arrays.asList(semanticTokenTypes).indexOf("keyword");
        return keyword;
    }

    public static int macro = -1;
    int macro() {
        if (macro == -1) macro = Arrays.asList(semanticTokenTypes).indexOf("macro");
        return macro;
    }

    public static int variable = -1;

    int variable() {
        if (variable == -1) variable = Arrays.asList(semanticTokenTypes).indexOf("variable");
        return variable;
    }

    public static int number = -1;

    int number() {
        if (number == -1) number = Arrays.asList(semanticTokenTypes).indexOf("number");
        return number;
    }

    public static int string = -1;

    int string() {
        if (string == -1) string = Arrays.asList(semanticTokenTypes).indexOf("string");
        return string;
    }

    public static int operator = -1;

    int operator() {
        if (operator == -1) operator = Arrays.asList(semanticTokenTypes).indexOf("regexp");
        return operator;
    }

    public static int paren = -1;

    int paren() {
        if (paren == -1) paren = Arrays.asList(semanticTokenTypes).indexOf("macro");
        return paren;
    }

    public static int comment = -1;
    int comment() {
        if (comment == -1) comment = Arrays.asList(semanticTokenTypes).indexOf("comment");
        return comment;
    }

    /**
     * The upper-cased content, wrapped in single quotes, must be a grammar symbol. When a parse
     * tree exists, the leaf at pos must also contain that symbol. Without a tree, any known symbol
     * counts as a keyword.
     */
    private boolean isKeyword(int pos, LexerToken token){
        if (token==null || token.content == null) return false;
        String candidateKeyword = "'"+token.content.toUpperCase()+"'";
        Integer code =parser.earley.symbolIndexes.get(candidateKeyword);
        if (code == null) return false;
        ParseNode root = parser.root;
        if (root != null) {
            ParseNode leaf = root.leafAtPos(pos);
            if (candidateKeyword.equals("'ON'")) candidateKeyword = "'ON'";
            if (leaf != null) {
                return leaf.contains(code.intValue());
            }
        }
        return code != null;
    }

    /**
     * In LSP, modifiers are sent as a bitmask where bit n stands for entry n here. For example, 7
     * means declaration, definition and readonly.
     */
    public static String[] semanticTokenModifiers = new String[]{
            "declaration",    // For declarations of symbols.
            "definition",     // For definitions of symbols, for example, in header files.
            "readonly",       // For readonly variables and member fields (constants).
            "static",         // For class members (static members).
            "deprecated",     // For symbols that should no longer be used.
            "abstract",       // For types and member functions that are abstract.
            "async",          // For functions that are marked async.
            "modification",   // For variable references where the variable is assigned to.
            "documentation",  // For occurrences of symbols in documentation.
            "defaultLibrary", // For symbols that are part of the standard library.
    };

    /**
     * Tokens stay in source order, and each new token is given the previously added one.
     */
    List<SemanticToken> tokens = new LinkedList();

    BackgroundParser parser;
    public SemanticTokens(BackgroundParser parser) {
        this.parser = parser;
        int startOffset = 0;
        // These bounds cover the whole text, so every lexer token is visited.
        int endOffset = 99999999;
        long t1 = System.currentTimeMillis();
        int to; to = 0;
        SemanticToken prior = null;
        int i = -1;
        // i counts only tokens other than comments and whitespace, matching the positions
        // isKeyword passes to leafAtPos. The i-- below undoes the increment for those skipped
        // kinds.
        for (LexerToken t : parser.allSrc) {
            i++;
            // The end offset comes from the content length. Block comments use t.end instead.
            to = t.begin + t.content.length();
            if (t.type == Token.COMMENT) {
                to = t.end;
            }
            if (endOffset <= t.begin) break;
            // Line and column are zero-based. A token at offset 25 on a line starting at offset 20
            // gets column 5, and its length is to - t.begin.
            int startLine = parser.charPos2LineNo0(t.begin);
            int startChar = t.begin - parser.lineNo2CharPos0(startLine);
            // to - 1 is the last character of the token, so a token ending at a line break keeps
            // its own line as endLine.
            int endLine = parser.charPos2LineNo0(to - 1);
            int endChar = to - parser.lineNo2CharPos0(endLine);
            SemanticToken token = null;
            if (startOffset <= to) {
                switch (t.type) {
                    case OPERATION:
                        // Parentheses get their own type code, separate from other operators.
                        if (("(".equals(t.content)) || (")".equals(t.content))) {
                            token = new SimpleToken(prior, startLine, startChar, to - t.begin, paren(), 0);
                            break;
                        }
                        token = new SimpleToken(prior, startLine, startChar, to - t.begin, operator(), 7);
                        break;
                    case IDENTIFIER:
                    case DQUOTED_STRING:
                        if (isKeyword(i, t)) {
                            token = new SimpleToken(prior, startLine, startChar, to - t.begin, keyword(), 0);
                            break;
                        }
                        // Only tokens that are not keywords reach this check. charAt(0) requires
                        // non-empty content.
                        if (t.content.charAt(0) == '$'){
                            token = new SimpleToken(prior, startLine, startChar, to - t.begin, macro(), 0);
                            break;
                        }
                        token = new SimpleToken(prior, startLine, startChar, to - t.begin, variable(), 0);
                        break;
                    case DIGITS:
                        token = new SimpleToken(prior, startLine, startChar, to - t.begin, number(), 0);
                        break;
                    case QUOTED_STRING:
                        // String literals and block comments may span lines, so they carry an end
                        // line and column instead of a length.
                        token = new MultilineToken(prior, startLine, startChar, endLine, endChar, string(), 0);
                        break;
                    case LINE_COMMENT:
                        i--;
                        token = new SimpleToken(prior, startLine, startChar, to - t.begin, comment(), 0);
                        break;
                    case COMMENT:
                        i--;
                        token = new MultilineToken(prior, startLine, startChar, endLine, endChar, comment(), 0);
                        break;
                    case WS:
                    case MACRO_SKIP:
                    case SQLPLUSLINECONTINUE_SKIP:
                        i--;
                        break;
                }
            }
            // Kinds with no case produce no token and never become prior.
            if (token != null) {
                tokens.add(token);
                prior = token;
            }
        }
        long t2 = System.currentTimeMillis();
        long time = t2 - t1;
        // Timing is logged only when building took more than 30 ms.
        if (30 < time) LSP.Log.info("renderRegion time = " + time);
    }


    /**
     * Nothing is added between tokens, so any separators must come from SemanticToken.toString.
     */
    public String toJson(){
        StringBuilder ret = new StringBuilder("{ \"data\": [ ");
        int i = 0;
        for (SemanticToken t:tokens){
            ret.append(t.toString());
        }
        ret.append(" ] }");
        return ret.toString();
    }
}
