/*
 * Code lens that links this document to the SQL file named by the second token of its node text.
 * If the server already has a parser for that file, the registry is associated with it and, once
 * parsing finishes, Parse.parse2file runs before returning. Otherwise the file is created empty
 * under its canonical URL, and a background thread polls for its parser and then does the same
 * work; if none appears, a failed-command diagnostic asks the user to open the file. The finally
 * block bumps all server documents.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.commands.sql.Parse;
import oracle.dbtools.lsp.dictionary.ArboriCatalog;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class EstablishConnection extends CodeLens {
	public EstablishConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Establish Connection", parser);
	}
	@Override
	public Object executeCommand() {
		String cmd = parser.text.substring(parser.src.get(node.from).begin,
		        parser.src.get(node.to-1).end);
		List<LexerToken> src = LexerToken.parse(cmd);
		String filename = src.get(1).content;
		LanguageServer server = parser.languageServer;
		parser.resetDiagnostics();
		try {
			Registry registry = parser.getRegistry();
			BackgroundParser p = server.getParser(filename);
			if (p==null) {
				filename = ArboriCatalog.canonicalFileURL(filename);
				final String uFilename = filename;
				// createFile gets the canonical URL without its first and last character, while
				// the parser lookup below uses the full string.
				server.getLSP().createFile(uFilename.substring(1, uFilename.length()-1), "", false);
				server.getLSP().documentBump(uFilename);
				// wait for the newly created file to get a parser
				new Thread() {
					@Override
					public void run() {
						// Up to 20 polls 100 ms apart, about two seconds; an interrupted sleep
						// just moves on to the next poll.
						for (int i = 0; i<20; ++i) {
							try {
								Thread.sleep(100);
								BackgroundParser p = server.getParser(uFilename);
								if (p==null) {
									continue;
								}
								registry.associateConnection(p.docUrl);
								if (p.waitForParsingFinish()) {
									Parse.parse2file(server, p);
								}
								parser.documentBump();
								return;
							} catch (InterruptedException e) {
								// TODO show error message in new document
							} catch (IOException e) {
								parser.failedCommand(node, e);
								parser.documentBump();
								return;
							} catch (Throwable e) {
								e.printStackTrace();
								parser.documentBump();
								return;
							}
						}
						String msg = "Please open associated sql file first";
						parser.failedCommand(node, new Exception(msg));
						parser.documentBump();
					}
				}.start();
				// Returns before the thread finishes, so "OK" does not mean the association
				// succeeded.
				return "OK";
			}
			registry.associateConnection(p.docUrl);
			if (p.waitForParsingFinish()) {
				Parse.parse2file(server, p);
			}
			return "OK";
		} catch (Exception e) {
			LSP.Log.log(Level.SEVERE, e.getMessage(), e);
			// -32603 is the JSON-RPC internal-error code.
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);
		} finally {
			server.documentsBump();
		}
	}
}
