/*
 * Holds a command title, a command identifier and up to two string arguments, and renders them as
 * JSON. The title and arguments pass through Util.sugarcoatText, while the command identifier goes
 * in as given.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Command implements Jsonable {
    public String title;         // "Delete",
    public String command;       // "deleteFile",
    String argument1 = null;         // "foo.js"
    String argument2 = null;         // "foo.js"

    public Command(String title, String command) {
        this.title = title;
        this.command = command;
    }

    public Command(String title, String command, String argument) {
        this.title = title;
        this.command = command;
        this.argument1 = argument;
    }

    public Command(String title, String command, String argument1, String argument2) {
        this.title = title;
        this.command = command;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    public String toJson(){
        String sugarcoatedTitle = Util.sugarcoatText(title);
        // The shape depends on which arguments are null. With argument1 null there is no arguments
        // key, even if argument2 is set. With only argument2 null there is a one-element array,
        // and otherwise two elements, e.g. ["a", "b"].
        if(argument1==null) return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + "\" }";
        if(argument2==null) return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + "\" , \"arguments\": " +
                "[\"" + Util.sugarcoatText(argument1) + "\"] }";
        return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + "\" , \"arguments\": " +
                "[\"" + Util.sugarcoatText(argument1) + "\", \"" + Util.sugarcoatText(argument2) + "\"] }";
    }
}
