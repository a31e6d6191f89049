package oracle.dbtools.app;

/** Offers completions at a character position of a text. */
public abstract class Completer {
    /**
     * pos is a character index into input, from 0 up to input.length().
     */
    public abstract CompletionList complete(String input, int pos);
}
