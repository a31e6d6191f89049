package oracle.dbtools.cmdline;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question asked on the {@link CommandConsole}.
 */
public final class Prompt {
    /**
     * How the answer is typed.
     */
    public enum Type {
        /** shown as it is typed */
        TEXT,
        /** hidden as it is typed, and not kept */
        TRANSIENT_PASSWORD
    }

    private final Translatable heading;
    private final Translatable instruction;
    private final Type type;

    private Prompt(Translatable heading, Translatable instruction, Type type) {
        this.heading = heading;
        this.instruction = instruction;
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the answer
     * @throws IOException when the input ends before an answer
     */
    public String prompt(CommandConsole console) throws IOException {
        // With no default, the end of the input throws.
        return prompt(console, null);
    }

    /**
     * Asks, showing the default value; an empty answer takes the default.
     *
     * @return the answer, or the default value
     * @throws IOException when the input ends and there is no default
     */
    public String prompt(CommandConsole console, String defaultValue) throws IOException {
        if (heading != null) {
            console.println(heading);
        }
        // An instruction must have been set; this dereferences it.
        String text = instruction.toString(Locale.getDefault());
        // For example, instruction "Port" and default "8080" show "Port [8080]: ".
        console.print(defaultValue == null ? text + ": " : text + " [" + defaultValue + "]: ");
        String answer = type == Type.TRANSIENT_PASSWORD ? console.readPassword() : console.readLine();
        // A null answer means the input ended.
        if (answer == null && defaultValue == null) {
            throw new EOFException(text);
        } else if (answer == null || answer.trim().isEmpty()) {
            // The end of the input, or a blank answer, takes the default when there is one; with
            // no default a blank answer comes back as typed.
            return defaultValue == null ? answer : defaultValue;
        }
        // Passwords are kept exactly, since spaces may belong to them; text answers are trimmed.
        return type == Type.TRANSIENT_PASSWORD ? answer : answer.trim();
    }

    public static final class Builder {
        private Translatable heading;
        private Translatable instruction;
        private Type type = Type.TEXT;

        private Builder() {
        }

        public Builder headingInstruction(Translatable heading) {
            this.heading = heading;
            return this;
        }

        public Builder instruction(Translatable instruction) {
            // This resets the type to TEXT, so it undoes an earlier password instruction; call
            // order matters.
            return instruction(instruction, Type.TEXT);
        }

        public Builder instruction(Translatable instruction, Type type) {
            this.instruction = instruction;
            this.type = type;
            return this;
        }

        public Prompt build() {
            return new Prompt(heading, instruction, type);
        }
    }
}
