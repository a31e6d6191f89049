/*
 * Switches the server's SQL history setting to the token at the start of the lens's node.
 */
package oracle.dbtools.lsp.commands.sql;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;

public class SqlHistory extends CodeLens {
    public SqlHistory(ParseNode node, BackgroundParser parser) {
        super(node, "Switch SQL history", parser);
    }
    
    @Override
    public Object executeCommand() {
        LanguageServer server = parser.languageServer;
        // get the history mode token
        String mode = parser.tokenAt(node.from);
        server.setHistory(mode);
        return "OK";
    }
}
