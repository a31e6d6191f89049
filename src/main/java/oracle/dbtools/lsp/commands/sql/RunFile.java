/*
 * Handles a run-file lens: it cuts the command's text, takes the second token as the file name,
 * reads the file and, on a background thread, reuses or creates and registers a parser for that
 * file before asking the current parser for its connection string.
 */
package oracle.dbtools.lsp.commands.sql;

import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.util.Service;

public class RunFile extends CodeLens {
    public RunFile(ParseNode node, BackgroundParser parser) {
        super(node, "Run File", parser);
    }


    @Override
    public Object executeCommand() {
        String cmd = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to-1).end);
        List<LexerToken> tokens = LexerToken.parse(cmd);
        // The file name is the token at index 1, right after the command word or sign.
        String filename = tokens.get(1).content;
        parser.resetDiagnostics();
        
        try {
            // The file is read on the calling thread, so a read failure comes back as a
            // ResponseError carrying the file name.
            String text = Service.readFile(filename);
            new Thread() {
                @Override
                public void run() {
                    try {
                        LanguageServer server = parser.languageServer;
                        BackgroundParser fileParser = server.getParser(filename);
                        // A parser already registered for this file name is reused; otherwise a
                        // new one is built from the read text and stored.
                        if (fileParser == null) {
                            fileParser = BackgroundParser.factory(text, filename, server);
                            server.parsers.put(filename, fileParser);
                        }
                        parser.associatedFullConnStr();
                        throw new AssertionError("VT: Deprecated functionality");
                    } catch (Exception e) { 
                        LSP.Log.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }.start();
            return "OK";
        } catch (Exception e) {
            LSP.Log.log(Level.SEVERE, e.getMessage(), e);
            return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);
        }
    }
}
