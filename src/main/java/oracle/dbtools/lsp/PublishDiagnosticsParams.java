package oracle.dbtools.lsp;

import java.sql.Connection;

import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.parser.json.Jsonable;

/**
 * The following is non-compliant with the spec: an extra diagnostic for
 * associating/dissociating connections is added to each publication. A
 * consequence is that if the connection changes, a republication is needed.
 */
public class PublishDiagnosticsParams implements Jsonable {

	BackgroundParser parser; // where this is coming from
	Diagnostics[] diagnostics;

	public PublishDiagnosticsParams(BackgroundParser parser, Diagnostics diagnostic) {
		this.parser = parser;
		this.diagnostics = new Diagnostics[] { diagnostic };
	}

	public PublishDiagnosticsParams(BackgroundParser parser, Diagnostics[] diagnostics) {
		this.parser = parser;
		this.diagnostics = diagnostics;
	}

	@Override
	public String toJson() {

		StringBuilder ret = new StringBuilder("{" + "  \"uri\": " + parser.escapedUrl() +
				", \"diagnostics\": [");
		String fullConnSt = parser.associatedFullConnStr();
		// Pos counts entries already written, so every entry after the first, connection or
		// regular, is preceded by a comma.
		int pos = 0;

		// git views get no connection diagnostics
		if (!parser.docUrl.contains("git:") && !parser.docUrl.contains("gitlens:")) {
			// With no associated connection, one Associate hint is offered per established
			// Connection; otherwise a single Dissociate hint is offered.
			if (fullConnSt == null) {
				// offer for each connection
				for (String c : parser.getLanguageServer().establishedConnections.keySet()) {

					Object conn = parser.getLanguageServer().establishedConnections.get(c);

					if (conn != null && conn instanceof Connection) {
						if (0 < pos++) {
							ret.append(',');
						}
						// The data holds the command and the connection key, each in backquotes.
						String data = "`ASSOCIATE_CONNECTION` `" + c + "`";
						ret.append(new Diagnostics(LSP.oneRange, "Associate " + OracleDictionary.conn2dirName(c), 3, data)
								.toJson());
					}
				}
			} else {
				String data = "`DISSOCIATE_CONNECTION` `" + parser.getRegistry().fullConnString() + "`";
				ret.append(new Diagnostics(LSP.oneRange, "Dissociate " + parser.getRegistry().abbreviatedConnString(),
						4, data).toJson());
				// The dissociate entry counts, so the first regular diagnostic gets a comma.
				pos++;

			}

		}

		for (Diagnostics e : diagnostics) {
			if (0 < pos++) {
				ret.append(',');
			}

			ret.append(e.toJson());
		}

		ret.append("]}");
		return ret.toString();

	}

}
