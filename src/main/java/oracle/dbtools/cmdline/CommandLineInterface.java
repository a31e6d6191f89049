package oracle.dbtools.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A command line: a tree of commands, each with its options. An option of a
 * command also applies to the commands below it.
 * <p>
 * Arguments are read from left to right: the name of a command below the
 * current one moves to that command; {@code --name value},
 * {@code --name=value} and {@code -abbrev value} set an option (an option
 * that takes no value is a flag); anything else is an argument. The handlers
 * of the commands on the way, from the outermost with a handler, run in
 * turn: each calls {@link Request#next()} to hand on to the next one.
 */
public final class CommandLineInterface {
    /**
     * Never changed after construction: modify() and build() work on copies.
     */
    private final Node root;

    private CommandLineInterface(Node root) {
        this.root = root;
    }

    /**
     * @return a definition that starts from this command line
     */
    public Definition modify() {
        // A copy, so what the definition adds does not reach this command line.
        return new Definition(root.copy(null));
    }

    /**
     * @param shell the command the user types to start the program
     * @return an instance of this command line with no handlers yet
     */
    public Instance shell(ShellCommand shell) {
        // Arguments are read from the root until command() moves the start down.
        return new Instance(root, shell, new HashMap<>(), Collections.emptyList());
    }

    /**
     * Defines a command line; {@link #startCommand} and {@link #endCommand}
     * enclose the options and commands of a command.
     */
    public static final class Definition {
        /**
         * The command that option() and startCommand() apply to.
         */
        private Node current;

        Definition() {
            this(new Node(null, null, null));
        }

        private Definition(Node root) {
            this.current = root;
        }

        /**
         * Adds an option to the current command; an option of the same name
         * is replaced.
         */
        public Definition option(Option.Builder option) {
            Option built = option.build();
            // A replaced option keeps its place in the usage text, since LinkedHashMap keeps the
            // first insertion order.
            current.options.put(built.name, built);
            return this;
        }

        /**
         * Starts the command below the current one, or goes into it if it is
         * already defined.
         */
        public Definition startCommand(String name, Translatable description) {
            // Going back into a command keeps its first description.
            Node child = current.commands.get(name);
            if (child == null) {
                child = new Node(name, description, current);
                current.commands.put(name, child);
            }
            current = child;
            return this;
        }

        /**
         * Ends the current command and goes back to the one above it.
         */
        public Definition endCommand() {
            // Only the root has no parent.
            if (current.parent == null) {
                throw new IllegalStateException("endCommand() without startCommand()");
            }
            current = current.parent;
            return this;
        }

        public CommandLineInterface build() {
            // Climbs to the root so build() works even when endCommand() calls are missing; the
            // copy keeps later calls on this definition out of the result.
            Node root = current;
            while (root.parent != null) {
                root = root.parent;
            }
            return new CommandLineInterface(root.copy(null));
        }
    }

    /**
     * An option of a command.
     */
    public static final class Option {
        private final String name;
        private final String abbrev;
        private final Translatable description;
        private final OptionArgument<?> argument;

        private Option(String name, String abbrev, Translatable description, OptionArgument<?> argument) {
            this.name = name;
            this.abbrev = abbrev;
            this.description = description;
            this.argument = argument;
        }

        /**
         * @return a flag: an option that takes no value
         */
        public static Builder builder(String name, Translatable description) {
            return new Builder(name, description, null);
        }

        /**
         * @return an option that takes a value of the kind given
         */
        public static Builder builder(String name, Translatable description, OptionArgument<?> argument) {
            return new Builder(name, description, argument);
        }

        /**
         * Both -name and --name reach here, so --h and -help also match.
         */
        boolean isNamed(String text) {
            return name.equals(text) || (abbrev != null && abbrev.equals(text));
        }

        public static final class Builder {
            private final String name;
            private final Translatable description;
            private final OptionArgument<?> argument;
            private String abbrev;

            private Builder(String name, Translatable description, OptionArgument<?> argument) {
                this.name = name;
                this.description = description;
                this.argument = argument;
            }

            /**
             * @param abbrev the short name, typed after a single {@code -}
             */
            public Builder abbrev(String abbrev) {
                this.abbrev = abbrev;
                return this;
            }

            Option build() {
                return new Option(name, abbrev, description, argument);
            }
        }
    }

    /**
     * Runs a command of the command line.
     */
    @FunctionalInterface
    public interface Handler {
        ExitStatus handle(Request request);
    }

    /**
     * The outcome of a command.
     */
    public static final class ExitStatus {
        /** The command did its job. */
        public static final int OK = 0;
        /** The command failed. */
        public static final int FAILED = 1;
        /** The command line was wrong. */
        public static final int USAGE = 2;

        private final int status;
        private final Throwable error;

        private ExitStatus(int status, Throwable error) {
            this.status = status;
            this.error = error;
        }

        /**
         * @return the exit status of the program
         */
        public int status() {
            return status;
        }

        /**
         * @return the error that made the command fail, if any
         */
        public Optional<Throwable> error() {
            return Optional.ofNullable(error);
        }

        /**
         * @return the exit status of the program
         * @throws Exception the error that made the command fail, if any
         */
        public int orThrow() throws Exception {
            // Errors are rethrown as they are, not wrapped.
            if (error instanceof Error) {
                throw (Error) error;
            } else if (error != null) {
                throw (Exception) error;
            }
            return status;
        }
    }

    /**
     * The value of an option on the command line.
     */
    public static final class OptionValue {
        private final Option option;
        private final String text;

        private OptionValue(Option option, String text) {
            this.option = option;
            this.text = text;
        }

        /**
         * @return the value as the type asked for ({@code String} gives the text
         *         typed, {@code Boolean} tells whether a flag is set), or null
         *         when the option is not on the command line
         */
        public <T> T as(Class<T> type) {
            // Null when the option is absent or the command lacks it.
            if (text == null) {
                return null;
            } else if (type == String.class) {
                return type.cast(text);
            } else if (type == Boolean.class) {
                // A flag holds "true" or the text after =; Boolean.valueOf gives true only for
                // "true" in any case, so --help=yes reads false.
                return type.cast(Boolean.valueOf(text));
            }
            // The text already went through the same parse while the command line was read.
            return type.cast(option.argument.parse(text));
        }
    }

    /**
     * A command line being run, as its handlers see it.
     */
    public interface Request {
        /**
         * @return every argument given to the command line
         */
        List<String> args();

        /**
         * @return the value of the option with that name or abbreviation
         */
        OptionValue option(String name);

        boolean isHelpOptionPresent();

        Log log();

        /**
         * @return the text to type to run the command at the path
         */
        String shell(String... path);

        /**
         * Runs the handler of the next command on the way.
         */
        ExitStatus next();

        /**
         * Shows the usage of the command that was invoked.
         */
        ExitStatus usage();

        ExitStatus ok();

        ExitStatus error(Throwable error);

        /**
         * Reports that an argument is missing.
         */
        ExitStatus missingArgument(String name);
    }

    /**
     * A command line with the handlers of its commands.
     */
    public static final class Instance {
        private final Node root;
        private final ShellCommand shell;
        private final Map<List<String>, Handler> handlers;
        private final List<String> start;

        private Instance(Node root, ShellCommand shell, Map<List<String>, Handler> handlers, List<String> start) {
            this.root = root;
            this.shell = shell;
            this.handlers = handlers;
            this.start = start;
        }

        /**
         * @param path the names of the command and the commands above it
         * @return where to give the handler of that command
         */
        public OnInvoke onInvoke(String... path) {
            return handler -> {
                // A new map, so instances made before keep their handlers.
                Map<List<String>, Handler> more = new HashMap<>(handlers);
                // List equality goes by elements, so this key matches the node paths looked up
                // later.
                more.put(Arrays.asList(path), handler);
                return new Instance(root, shell, more, start);
            };
        }

        /**
         * @return this instance, reading the arguments from within the command
         *         named (below the one it starts in so far)
         */
        public Instance command(String name) {
            // The path grows from the current start: command("a").command("b") starts in a b.
            List<String> path = new ArrayList<>(start);
            path.add(name);
            if (root.find(path) == null) {
                throw new IllegalArgumentException("No command " + String.join(" ", path));
            }
            return new Instance(root, shell, handlers, path);
        }

        /**
         * @return the names of the command that the arguments invoke and of the commands above it: a command's name
         *         given as an option's value does not count; reading stops at an option this command line lacks
         */
        public List<String> path(Iterable<String> args) {
            // No log is given; parse() never logs.
            Invocation invocation = invocation(null, args);
            try {
                invocation.parse();
            } catch (IllegalArgumentException e) {
                // the command reached so far
            }
            // After an unknown option or a missing or bad value, this is the command read up to
            // that argument.
            return invocation.command.path();
        }

        /**
         * Reads the arguments and runs the handlers.
         */
        public ExitStatus execute(Log log, SystemState system, Iterable<String> args) {
            Invocation invocation = invocation(log, args);
            try {
                invocation.parse();
            } catch (IllegalArgumentException e) {
                // The error goes out before the usage text, with status 2.
                log.severe(e.getMessage());
                return invocation.usage(ExitStatus.USAGE);
            }
            // Runs the first handler; each later one runs only if the one before calls next().
            return invocation.next();
        }

        private Invocation invocation(Log log, Iterable<String> args) {
            // Copied once so the arguments can be indexed and counted.
            List<String> all = new ArrayList<>();
            args.forEach(all::add);
            return new Invocation(this, log, all);
        }
    }

    /**
     * Where the handler of a command is given.
     */
    @FunctionalInterface
    public interface OnInvoke {
        Instance call(Handler handler);
    }

    /**
     * One run of an {@link Instance} over its arguments.
     */
    private static final class Invocation implements Request {
        private final Instance instance;
        private final Log log;
        private final List<String> args;
        /**
         * Keyed by full name, so -h and --help share a key; the last occurrence wins.
         */
        private final Map<String, String> values = new HashMap<>();
        /**
         * Commands with handlers, outermost first; next indexes into it.
         */
        private final List<Node> chain = new ArrayList<>();
        private Node command;
        private int next;

        Invocation(Instance instance, Log log, List<String> args) {
            this.instance = instance;
            this.log = log;
            this.args = Collections.unmodifiableList(args);
            // Never null: root.find of an empty start is the root, and command() checked every
            // longer start.
            this.command = instance.root.find(instance.start);
        }

        void parse() {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                // A lone - is not an option.
                if (arg.startsWith("-") && arg.length() > 1) {
                    // Strips one or two dashes: --port=80 gives name port and value 80, while ---x
                    // gives -x.
                    String name = arg.replaceFirst("^--?", "");
                    String value = null;
                    int equals = name.indexOf('=');
                    // Must be above 0, so --=x keeps its = in the name and is unknown.
                    if (equals > 0) {
                        value = name.substring(equals + 1);
                        name = name.substring(0, equals);
                    }
                    // Looked up from the current command upward: an option of a command is known
                    // only after that command's name.
                    Option option = command.option(name);
                    if (option == null) {
                        throw new IllegalArgumentException(CommandLineMessages.format("UNKNOWN_OPTION", arg));
                    }
                    if (option.argument == null) {
                        // --flag=text keeps the text.
                        value = value == null ? "true" : value;
                    } else if (value == null) {
                        // The next argument is taken even if it starts with - or names a command.
                        if (++i == args.size()) {
                            throw new IllegalArgumentException(CommandLineMessages.format("MISSING_OPTION_VALUE", arg));
                        }
                        value = args.get(i);
                    }
                    // Checked here so a bad value is reported before any handler runs; the parsed
                    // value is dropped.
                    if (option.argument != null) {
                        try {
                            option.argument.parse(value);
                        } catch (RuntimeException e) {
                            throw new IllegalArgumentException(CommandLineMessages.format("INVALID_OPTION_VALUE", arg, value));
                        }
                    }
                    values.put(option.name, value);
                } else if (command.commands.containsKey(arg)) {
                    // Other arguments stay only in args(); a command's name still moves down after
                    // them.
                    command = command.commands.get(arg);
                }
            }
            List<String> path = command.path();
            // Starts at one name or at the start's depth, so the root handler never runs; with
            // start [a, b], a handler of [a] does not run while one of [a, b] does.
            for (int i = Math.max(1, instance.start.size()); i <= path.size(); i++) {
                if (instance.handlers.containsKey(path.subList(0, i))) {
                    chain.add(instance.root.find(path.subList(0, i)));
                }
            }
        }

        @Override
        public List<String> args() {
            return args;
        }

        @Override
        public OptionValue option(String name) {
            Option option = command.option(name);
            return new OptionValue(option, option == null ? null : values.get(option.name));
        }

        @Override
        public boolean isHelpOptionPresent() {
            return values.containsKey(CommandLine.HELP_OPTION);
        }

        @Override
        public Log log() {
            return log;
        }

        @Override
        public String shell(String... path) {
            // With no path this ends in a space, which usage() trims.
            return instance.shell + " " + String.join(" ", path);
        }

        @Override
        public ExitStatus next() {
            // Past the last handler, or with none at all, the usage is shown with status 2.
            if (next == chain.size()) {
                return usage(ExitStatus.USAGE);
            }
            Node node = chain.get(next++);
            // Looked up by path, the key that onInvoke() stored.
            return instance.handlers.get(node.path()).handle(this);
        }

        @Override
        public ExitStatus usage() {
            return usage(ExitStatus.OK);
        }

        ExitStatus usage(int status) {
            Locale locale = Locale.getDefault();
            StringBuilder text = new StringBuilder();
            String path = String.join(" ", command.path());
            // [COMMAND] is shown only when there are commands below.
            text.append(CommandLineMessages.format("USAGE", shell(path).trim(),
                    command.commands.isEmpty() ? "" : " [COMMAND]"));
            if (command.description != null) {
                text.append("\n\n").append(command.description.toString(locale));
            }
            List<Option> options = new ArrayList<>();
            // Nearest command first, the order option() tries them in.
            for (Node node = command; node != null; node = node.parent) {
                options.addAll(node.options.values());
            }
            if (!options.isEmpty()) {
                text.append("\n\n").append(CommandLineMessages.format("OPTIONS"));
                for (Option option : options) {
                    String form = "--" + option.name + (option.abbrev == null ? "" : ", -" + option.abbrev)
                            + (option.argument == null ? "" : " " + option.argument.label());
                    // Forms longer than 32 columns push the description to the right.
                    text.append("\n  ").append(String.format("%-32s %s", form, option.description.toString(locale)));
                }
            }
            if (!command.commands.isEmpty()) {
                text.append("\n\n").append(CommandLineMessages.format("COMMANDS"));
                for (Node child : command.commands.values()) {
                    text.append("\n  ").append(String.format("%-32s %s", child.name, child.description.toString(locale)));
                }
            }
            log.info(text.toString());
            return new ExitStatus(status, null);
        }

        @Override
        public ExitStatus ok() {
            return new ExitStatus(ExitStatus.OK, null);
        }

        @Override
        public ExitStatus error(Throwable error) {
            return new ExitStatus(ExitStatus.FAILED, error);
        }

        @Override
        public ExitStatus missingArgument(String name) {
            // Only the message; no usage text follows.
            log.severe(CommandLineMessages.format("MISSING_ARGUMENT", name));
            return new ExitStatus(ExitStatus.USAGE, null);
        }
    }

    /**
     * A command of the tree; the root stands for the program itself.
     */
    private static final class Node {
        private final String name;
        private final Translatable description;
        private final Node parent;
        private final Map<String, Option> options = new LinkedHashMap<>();
        private final Map<String, Node> commands = new LinkedHashMap<>();

        Node(String name, Translatable description, Node parent) {
            this.name = name;
            this.description = description;
            this.parent = parent;
        }

        /**
         * Nodes are copied so parent links stay within the copy; Option objects are shared.
         */
        Node copy(Node newParent) {
            Node copy = new Node(name, description, newParent);
            copy.options.putAll(options);
            for (Node child : commands.values()) {
                copy.commands.put(child.name, child.copy(copy));
            }
            return copy;
        }

        /**
         * An empty path gives this node; any unknown step gives null.
         */
        Node find(List<String> path) {
            Node node = this;
            for (String step : path) {
                node = node.commands.get(step);
                if (node == null) {
                    return null;
                }
            }
            return node;
        }

        List<String> path() {
            List<String> path = new ArrayList<>();
            // The root's name is left out, so the root's path is empty.
            for (Node node = this; node.parent != null; node = node.parent) {
                path.add(0, node.name);
            }
            return path;
        }

        /**
         * The first match by name or abbreviation, nearest command first.
         */
        Option option(String text) {
            for (Node node = this; node != null; node = node.parent) {
                for (Option option : node.options.values()) {
                    if (option.isNamed(text)) {
                        return option;
                    }
                }
            }
            return null;
        }
    }
}
