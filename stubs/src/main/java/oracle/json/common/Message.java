/*
 * Stand-in for the message type of Oracle's JSON library (oracle.json.common.Message): a numbered message
 * whose text comes from a resource bundle (key = the number) and is formatted with java.text.MessageFormat.
 */
package oracle.json.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class Message {

    public static final Message EX_DOCUMENT_NOT_OBJECT = new JsonMessage(101);
    public static final Message EX_KEY_MUST_BE_STRING = new JsonMessage(102);
    public static final Message EX_OPER_NOT_ALLOWED = new JsonMessage(103);
    public static final Message EX_UNSUPPORTED_DATA_TYPE = new JsonMessage(104);

    private final int key;

    protected Message(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** The message text with the arguments put in. */
    public String get(Object... args) {
        String text = getBundle().getString(Integer.toString(key));
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    protected abstract ResourceBundle getBundle();

    protected abstract String getPrefix();

    private static final class JsonMessage extends Message {
        private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.json.common.Messages");

        JsonMessage(int key) {
            super(key);
        }

        @Override
        protected ResourceBundle getBundle() {
            return BUNDLE;
        }

        @Override
        protected String getPrefix() {
            return "JSON";
        }
    }
}
