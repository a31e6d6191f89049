/*
 * Stand-in for the SQL parser's token kinds (oracle.dbtools.parser.Token): the kinds the plain lexer
 * (LexerToken) gives.
 */
package oracle.dbtools.parser;

public enum Token {
    WS, COMMENT, LINE_COMMENT, OPERATION, IDENTIFIER, DQUOTED_STRING, DIGITS, QUOTED_STRING, MACRO_SKIP,
    SQLPLUSLINECONTINUE_SKIP
}
