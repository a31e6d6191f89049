/*
 * Runs all code lenses of a document in order on a background thread and writes a log with the
 * head of each command and its result to a ".log" file beside the document.
 */
package oracle.dbtools.lsp.commands.sql;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;

@Deprecated
public class RunScript extends CodeLens {
    private int cmdCount = 0;
    
    public RunScript(String notUsed, BackgroundParser parser) {
        // An empty node spanning no tokens stands for the whole document.
        super(new ParseNode(0, 0, -1, null), "Run SQL Script", "", parser);
        // this deprecated 
    }
    
    @Override
    public Object executeCommand() {
        parser.resetDiagnostics();
        new Thread() {
            @Override
            public void run() {
                // The log is either the joined text or the first ResponseError, which toString
                // writes into the log file.
                Object log = iterateCodeLenses(parser);
                String fileExt = ".log";
                String uri = parser.docUrl.substring(1, parser.docUrl.length()-1) + fileExt;
                parser.languageServer.documentsBump();
                parser.languageServer.getLSP().createFile(uri, log.toString());
            }
        }.start();
        return "OK";
    }

    public void addCommand() {
        cmdCount++;
    }
    public boolean isEmpty() {
        return 0 < cmdCount;
    }
    public int cmdCount() {
        return cmdCount;
    }

    /**
     * Walks parser.codeLens over a snapshot of the tokens; a lens whose node starts at or before
     * the last executed node's end is skipped as nested.
     */
    public static Object iterateCodeLenses(BackgroundParser parser) {
        parser.waitForLexingFinish();
        
        // cache the tokanised source
        List<LexerToken> src = new ArrayList<LexerToken>();
        src.addAll(parser.src);

        
        StringBuilder log = new StringBuilder();
        int lastPos = -1; // skip code lenses inside an already executed one
        boolean isFirstQuery = true;
        for (CodeLens candidate : parser.codeLens) {
            String cmd = "";
            if (candidate.node.to > 0) { // not empty
                if (0 <= candidate.node.from)
                    cmd = parser.text.substring(src.get(candidate.node.from).begin, src.get(candidate.node.to-1).end);
                // Commands longer than 30 characters are logged as their first 30 characters plus
                // "...".
                if (30 < cmd.length())
                    cmd = cmd.substring(0, 30) + "...";
                if (lastPos < candidate.node.from) {
                    Object result; 
                    if (candidate instanceof Query) {
                        Query query = (Query) candidate;
                        // The first query creates the output file and each later one appends to
                        // it.
                        result = query.executeCommand(isFirstQuery ?  Query.Mode.Script0 : Query.Mode.Script1);
                        isFirstQuery = false;
                    } else {
                        result = candidate.executeCommand();
                    }
                    // The first failing lens stops the run and its error is returned in place of
                    // the log.
                    if (result instanceof ResponseError)
                        return result;
                    log.append(cmd + "  " + result.toString() + "\n\n");
                    lastPos = candidate.node.to-1;
                }
            }
        }
        return log.toString();
    }
}
