/*
 * Serves the HELP command. It takes the topic after the first word, builds sorted maps of lazily
 * evaluated help texts from the HelpMessages keys and from every registered IHelp command, and
 * looks the topic up. SET and SHOW subtopics are kept in separate maps, so the plain SET and SHOW
 * entries can list them. When no entry yields text, it prints a not-found message, unless no topic
 * was given, followed by all command topics laid out in columns.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class Help extends CommandListener {

    public Help() {
        super();
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        boolean handled;
        handled = false;
        // The appended space guarantees `indexOf` finds a space: `help set feedback` gives "set
        // feedback", and a bare `help` gives "".
        String command = (cmd.getLoweredTrimmedSQL() + " ").substring((cmd.getLoweredTrimmedSQL() + " ").indexOf(" ")).trim();
        try {
            String sets[] = command.split("\\s+");
            // A two-word SET topic is joined, so "set feedback" becomes "setfeedback", to be
            // looked up as "SETFEEDBACK" among the SET-prefixed keys.
            if (sets.length == 2) {
                if (sets[0].toLowerCase().equals("set")) {
                    command = sets[0] + sets[1];
                }
            }
            String[] lines = HelpOnOrIndex(command,ctx).split("\n");
            for (String line : lines) {
                ctx.write(line + "\n");
            }
        } catch (Exception e) {
            ctx.write(e.getLocalizedMessage());
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        } finally {
            // Set in `finally`, so HELP always claims the statement, even when building the help
            // fails.
            handled = true;
        }
        return handled;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Returns the text unchanged. Being protected, a subclass can override it to emphasise topics
     * in the index.
     */
    protected String highlightBold(String thestr) {
        String retval = "";
        retval += thestr;
        return retval;
    }
    
    
    /**
     * Index words and an empty topic become the key "", which matches no entry. `getHelpProperty`
     * then shows the topic list without a not-found line.
     */
    private String HelpOnOrIndex(String in,ScriptRunnerContext ctx) throws Exception {
        String retval = "";
        if (in == null || in.equals("") || in.equalsIgnoreCase("help") || in.equalsIgnoreCase("index")
            || in.equalsIgnoreCase("all") || in.equalsIgnoreCase("?")) {
            retval = getHelpProperty("",ctx);
        } else {
            retval += getHelpProperty(in,ctx);
        }
        return retval;
    }

    private String getHelpProperty(String in,ScriptRunnerContext ctx) throws Exception {
        // Suppliers defer building text until one topic is requested, so only that topic's help is
        // produced.
        SortedMap<String, Supplier<String>> setHelps = new TreeMap<String, Supplier<String>>();
        SortedMap<String, Supplier<String>> showHelps = new TreeMap<String, Supplier<String>>();
        SortedMap<String, Supplier<String>> commandHelps = new TreeMap<String, Supplier<String>>();
        Collection<String> sqlplusTags = new HashSet<String>();
        Enumeration<String> tagsEnumeration = HelpMessages.getKeys();
        if (tagsEnumeration == null) {
            throw new Exception(Messages.getString("NO_HELP_KEYS"));
        }
        ArrayList<String> tags = Collections.list(tagsEnumeration);
        for (String tag : tags) {
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                // The SET entry captures `setHelps` itself, which the rest of the loop fills, so
                // the complete list is seen when it runs.
                commandHelps.put(key,() -> buildSetHelp(() -> buildHelpMessageHelp("SET"), setHelps));
            } else if (key.startsWith("SET")) {
                setHelps.put(key,() -> buildHelpMessageHelp(tag));
            } else if (key.equals("SHOW")) {
                commandHelps.put(key,() -> buildShowHelp(() -> buildHelpMessageHelp("SHOW"), showHelps));
            } else if (key.startsWith("SHOW")) {
                showHelps.put(key,() -> buildHelpMessageHelp(tag));
            } else if (tag.trim().length() > 0) {
                commandHelps.put(key,() -> buildHelpMessageHelp(tag));
            }
        }
        // Registered commands are added after the message keys, so a command's `getHelp` replaces
        // a message entry with the same key.
        for (IHelp help : CommandRegistry.getCommandsWithHelp()) {
            String tag = help.getCommand();
            String key = tag.toUpperCase();
            if (key.equals("SET")) {
                commandHelps.put(key,() -> buildSetHelp(() -> help.getHelp(), setHelps));
            } else if (key.startsWith("SET")) {
                setHelps.put(key,() -> help.getHelp());
            } else if (key.equals("SHOW")) {
                commandHelps.put(key,() -> buildShowHelp(() -> help.getHelp(), showHelps));
            } else if (key.startsWith("SHOW")) {
                showHelps.put(tag, () -> help.getHelp());
            } else if (tag.trim().length() > 0) {
                commandHelps.put(key,() -> help.getHelp());
            }
            // Commands whose `isSqlPlus` is false are collected for `printColumns` to pass through
            // `highlightBold`.
            if (!help.isSqlPlus()) {
                sqlplusTags.add(key);
            }
        }
        // Build the help

        String retVal = null;
        // Topics are uppercased, and command topics are tried before SET subtopics. "SETFEEDBACK"
        // misses `commandHelps` and is then tried in `setHelps`. A supplier that returns null also
        // falls through.
        String reqKey = in.toUpperCase();
        Supplier<String> helpSupplier;
        helpSupplier = commandHelps.get(reqKey);
        if (helpSupplier != null) {
        	retVal = helpSupplier.get();
        }
        if (retVal == null) {
            helpSupplier = setHelps.get(reqKey);
            if (helpSupplier != null) {
            	retVal = helpSupplier.get();
            }
        }
        if (retVal == null) {
            // Reached when neither map gave text; the requested key is passed along for the
            // not-found message.
            retVal = buildHelpHelp(ctx,reqKey, commandHelps,sqlplusTags);
        }
        return retVal;
    }

    private String printColumns(Collection<? extends CharSequence> items,ScriptRunnerContext ctx,Collection<String> sqlplusTags) {
        StringBuilder s = new StringBuilder();
        if (items == null || items.isEmpty()) {
            return "";
        }
        // 82 columns is the minimum width; a command-line console wider than that is used instead.
        int width = 82;
        if ((ctx.isCommandLine()) && (ctx.getSQLPlusConsoleReader().getWidth() > width) ) {
            width = ctx.getSQLPlusConsoleReader().getWidth();
        }
        int maxWidth = 0;
        for (CharSequence item : items) {
            maxWidth = Math.max(maxWidth, item.length());
        }
        // Each cell is the longest name plus 3. With a longest name of 12 and width 82, the cell
        // is 15, giving 82 / 15 = 5 per row.
        maxWidth += 3;
        StringBuilder buff = new StringBuilder();
        int cols = width / maxWidth;
        int col = 0;
        for (CharSequence item : items) {
            String name = item.toString();
            // Padding is counted from the original item length, so highlighting a name does not
            // change where the next column starts.
            if (sqlplusTags.contains(name)) {
                name = highlightBold(name);
            }
            if (col < cols) {
                buff.append(name);
                for (int i = 0; i < (maxWidth - item.length()); i++) {
                    buff.append(' ');
                }
                col += 1;
            } else {
                s.append(buff.toString()).append("\n");
                buff.setLength(0);
                col = 0;
                buff.append(name);
                for (int i = 0; i < (maxWidth - item.length()); i++) {
                    buff.append(' ');
                }
                col += 1;
            }
        }
        // The last, possibly partial, row is appended without a trailing newline.
        if (buff.length() > 0) {
            s.append(buff.toString());
        }
        return s.toString();
    }

    private String buildSetHelp(Supplier<String> setHeaderSupplier,SortedMap<String, Supplier<String>> setHelps) {

        StringBuilder retBuff = new StringBuilder();
        retBuff.append(setHeaderSupplier.get());
        for (String mytag : setHelps.keySet() ) {
            // "SET_FEEDBACK" becomes "SET FEEDBACK", and dropping the first three characters lists
            // it as " FEEDBACK" under the SET header.
            String name = mytag.replace("_", " ");
            if (name.startsWith("SET")) {
                retBuff.append(" ").append(name.substring(3)).append("\n");
            }
        }
        return retBuff.toString();

    }

    private String buildShowHelp(Supplier<String> showHeaderSupplier,SortedMap<String, Supplier<String>> showHelps) {
         StringBuilder retBuff = new StringBuilder();
        retBuff.append(showHeaderSupplier.get());
        // Unlike SET, each SHOW subtopic's full help text is inlined, indented five spaces, in
        // sorted key order.
        for (String mytag : showHelps.keySet() ) {
            String tagHelp = showHelps.get(mytag).get();
            retBuff.append("     ").append(tagHelp).append("\n");
         }
        return retBuff.toString();

    }
    
    private String buildHelpHelp(ScriptRunnerContext ctx,String requestedTag, SortedMap<String, Supplier<String>> commandHelps,Collection<String> sqlplusTags) {
        String retVal = "";
        if (requestedTag != null && requestedTag.length() > 0) {
            retVal += MessageFormat.format(Messages.getString("Help.ObjectNotFound"), requestedTag);
        }
        retVal += Messages.getString("LIST_OF_HELP_TOPICS");
        StringBuilder buff = new StringBuilder();
        // Classic mode uses a fixed 120-column layout instead of `printColumns`.
        if (ctx.getProperty("sqlplus.classic.mode") != null && Boolean.parseBoolean(ctx.getProperty("sqlplus.classic.mode").toString())) {

            int cols = 120;
            int maxlen = 0;
            for (String item: commandHelps.keySet()) {
                if (item.length() > maxlen) {
                    maxlen = item.length();
                }
            }
            // With a longest topic of 11 characters, 120 / 12 gives 10 topics per row.
            int noscols = cols / (maxlen + 1);
            String output = "";
            String line = "";
            int col = 0;
            for (String item: commandHelps.keySet()) {
                if (col >= noscols) {
                    output += line + "\n";
                    line = "";
                    col = 0;
                }
                // `new char[n]` is n NUL characters, so replacing them gives n spaces to pad the
                // item to the longest topic length.
                String pad = new String(new char[maxlen - item.length()]).replace('\0',' ');
                line += item + pad;
                col++;
            }
            if (line.length() > 0) {
                output += line + "\n";
            }
            retVal += output;
        } else {
            retVal += printColumns(commandHelps.keySet(),ctx,sqlplusTags);
            if (ctx.isCommandLine()) {
                retVal = "" + retVal;
            }

        }
        return retVal;
    }

    private String buildHelpMessageHelp(String tag) {
        String help = HelpMessages.getString(tag);
        // A value that both starts and ends with "!" is treated as a failed lookup. Returning null
        // makes the caller try the next map or show the topic list.
        if (wasError(help)) {
            help = null;
        }
        return help;
    }

    private boolean wasError(String retval) {
        return retval == null || (retval.startsWith("!") && retval.endsWith("!"));
    }

}
