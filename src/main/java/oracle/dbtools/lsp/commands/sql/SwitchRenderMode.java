/*
 * Applies a "set" command from a lens to the document's renderer, either toggling its silent flag
 * or replacing it with one built by the factory.
 */
package oracle.dbtools.lsp.commands.sql;

import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.TableRenderer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public class SwitchRenderMode extends CodeLens {
    public SwitchRenderMode(ParseNode node, BackgroundParser parser) {
        super(node, "Switch Grid rendering mode", parser);
    }

    @Override
    public Object executeCommand() {
        String command = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to-1).end);
        List<LexerToken> src = LexerToken.parse(command);
        // the mode is all after "set <option>" (e.g. simple grid)
        String mode = src.size() < 3 ? src.get(src.size()-1).content
                : command.substring(src.get(2).begin).replaceAll(";\\s*$", "").trim().replaceAll("\\s+", " ");
        // "silent" and "vocal" keep the current renderer and only switch whether it shows output;
        // any other word builds a new renderer.
        if ("silent".equalsIgnoreCase(mode)) {
            parser.getRenderer().isSilent = true;
        } else if ("vocal".equalsIgnoreCase(mode)) {
            parser.getRenderer().isSilent = false;
        } else {
            parser.setRenderer(TableRenderer.factory(mode, parser));
        }
        return "OK";
    }
}
