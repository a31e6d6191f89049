/*
 * Serializes a quick-fix code action as JSON, with kind always "quickfix". The title passes
 * through Util.sugarcoatText, the diagnostics through Util.toJson, and the command renders itself.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class CodeAction implements Jsonable {
    String title;               //	'Extract to function module',
    Diagnostics[] diagnostics;  //	[],
    Command command;            //	{ title: 'Extract to function module', command: 'extract.function' }

    public CodeAction(String title, Diagnostics[] diagnostics, Command command) {
        this.title = title;
        this.diagnostics = diagnostics;
        this.command = command;
    }

    public String toJson(){
        String sugarcoatedTitle = Util.sugarcoatText(title);
        // The command must be non-null, since its toJson is called directly.
        return "{ \"title\": \"" + sugarcoatedTitle + "\", \"kind\": \"quickfix\", \"diagnostics\": " + Util.toJson(diagnostics) +
                ", \"command\": " + command.toJson() + " }";
    }
}
