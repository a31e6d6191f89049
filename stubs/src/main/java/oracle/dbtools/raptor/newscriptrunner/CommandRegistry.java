/*
 * Stand-in for the SQL*Plus-style script runner host: the commands plugged into the runner, by statement kind,
 * and the SHOW topics.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.commands.ArgumentCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.Help;
import oracle.dbtools.raptor.newscriptrunner.commands.SetArgument;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowConnection;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowTtitle;

public final class CommandRegistry {

    private static final List<CommandListener> FOR_ALL = new ArrayList<>();
    private static final Map<StmtSubType, List<CommandListener>> BY_KIND = new EnumMap<>(StmtSubType.class);
    private static final List<IShowCommand> SHOWS = new ArrayList<>();

    static {
        SetArgument setArgument = new SetArgument();
        FOR_ALL.add(setArgument); // saves and restores the arguments around @, @@ and START
        add(StmtSubType.G_S_UNKNOWN, new ArgumentCommand());
        add(StmtSubType.G_S_HELP, new Help());
        SHOWS.add(setArgument);
        SHOWS.add(new ShowConnection());
        SHOWS.add(new ShowTtitle());
    }

    private CommandRegistry() {
    }

    private static void add(StmtSubType kind, CommandListener listener) {
        BY_KIND.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    /**
     * @return the listeners of every statement, then those of the kind
     */
    static List<CommandListener> getListeners(StmtSubType kind) {
        List<CommandListener> all = new ArrayList<>(FOR_ALL);
        all.addAll(BY_KIND.getOrDefault(kind, List.of()));
        return all;
    }

    /**
     * @return the SHOW topic with the alias (case ignored), or null
     */
    static IShowCommand getShowCommand(String alias) {
        for (IShowCommand show : SHOWS) {
            for (String a : show.getShowAliases()) {
                if (a.equalsIgnoreCase(alias)) {
                    return show;
                }
            }
        }
        return null;
    }

    public static Iterable<IHelp> getCommandsWithHelp() {
        List<IHelp> helps = new ArrayList<>();
        for (CommandListener l : FOR_ALL) {
            if (l instanceof IHelp) {
                helps.add((IHelp) l);
            }
        }
        BY_KIND.values().forEach(ls -> ls.stream().filter(IHelp.class::isInstance).forEach(l -> helps.add((IHelp) l)));
        return helps;
    }
}
