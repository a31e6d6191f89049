package oracle.dbtools.cmdline;

/**
 * The kind of value an option takes.
 *
 * @param <T> the type of the value
 */
public interface OptionArgument<T> {
    /**
     * @return the placeholder shown in the usage, such as {@code <folder>}
     */
    String label();

    /**
     * @return the value of the text
     * @throws IllegalArgumentException when the text is not such a value
     */
    T parse(String text);
}
