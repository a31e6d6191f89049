/*
 * Stand-in for the Arbori engine's error (oracle.dbtools.arbori.ScriptException): a failure of a program
 * statement; offset is the character offset of the statement in the program text, the cause the
 * javax.script.ScriptException of the JavaScript that failed.
 */
package oracle.dbtools.arbori;

public class ScriptException extends Exception {
    public int offset;

    public ScriptException(javax.script.ScriptException cause, int offset) {
        super(cause.getMessage(), cause);
        this.offset = offset;
    }
}
