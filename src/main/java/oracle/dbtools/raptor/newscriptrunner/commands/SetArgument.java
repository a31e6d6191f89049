/*
 * Implements SET ARGUMENT ON|OFF, keeping the flag in the context property `sqlcl.argument`,
 * together with its SHOW and STORE forms. While the flag is on, `beginEvent` for `@`, nested `@`
 * and START moves every positive numeric substitution entry out of the context map into a property
 * on that command. `endEvent` then drops whatever positive numeric entries the script left behind
 * and puts the saved ones back. As a result, numbered values the script set, for example through
 * the `argument` command, do not remain in the caller's map. `beginEvent` and `endEvent` must run
 * in pairs on the same command object.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public class SetArgument extends CommandListener implements IShowCommand, IStoreCommand {
	
	String aliases[] = new String[] { "argument" };

	@Override
	public String[] getShowAliases() {
		return aliases;
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// An unset property is reported as OFF, the same as an explicit false.
		if (ctx != null && ctx.getProperty("sqlcl.argument") != null && Boolean.parseBoolean(ctx.getProperty("sqlcl.argument").toString())) {
			ctx.write("argument ON\n");
		} else if (ctx != null && ctx.getProperty("sqlcl.argument") != null && !Boolean.parseBoolean(ctx.getProperty("sqlcl.argument").toString())) {
			ctx.write("argument OFF\n");
		} else {
			ctx.write("argument OFF\n");			
		}
		return true;
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return false;
	}

	@Override
	@Restricted(level = Restricted.Level.NONE)
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

		if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_SET_ARGUMENT) {       
			String [] thesplit = cmd.getLoweredTrimmedSQL().split("\\s+");
			// Only the exact three-token form `set argument <value>` is handled.
			if (thesplit.length == 3 && thesplit[1].equals(aliases[0])) {
				if (thesplit[0].equals("set")) {

					// Values other than `on` or `off` produce an error message, but the statement
					// still counts as handled.
					if (thesplit.length == 3 && (thesplit[2].toLowerCase().equals("on")||thesplit[2].toLowerCase().equals("off")) ) {
						if (thesplit[2].toLowerCase().equals("on")) {
							ctx.putProperty("sqlcl.argument", true);
						} else {
							ctx.putProperty("sqlcl.argument", false);
						}
					} else {
						ctx.write(Messages.getString("ARGUMENTERROR"));
					}
					return true;
				}
			}
		}
		// Returning false leaves other SET forms to other listeners.
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if ((cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_AT ||
				cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ATNESTED ||
				cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_START) && ctx != null && ctx.getProperty("sqlcl.argument") != null
				&& Boolean.parseBoolean(ctx.getProperty("sqlcl.argument").toString())) {
			Map<String, String> ctxHashMap = ctx.getMap();
			HashMap<String, String> toRestore = new HashMap<String, String>();
			for (String key : ctxHashMap.keySet()) {
				try {
					// Non-numeric keys throw and are skipped, as are zero and negatives. With keys
					// "1", "2", "0" and "NAME", only "1" and "2" are saved.
					int i = Integer.parseInt(key);
					if (i > 0) {
						toRestore.put(key, ctxHashMap.get(key));
					}					
				} catch (NumberFormatException e) {
				}				
			}
			// The saved entries ride on this command object, so each nested script call keeps its
			// own copy for its `endEvent`.
			cmd.setProperty("prop_argument", toRestore);
			// Keys are removed after the loop over `keySet` ends, not during it, to avoid
			// modifying the map while iterating it.
			for (String key: toRestore.keySet()) {
				ctxHashMap.remove(key);
			}
		}		
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if ((cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_AT ||
				cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ATNESTED ||
				cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_START)
				&& ctx != null && ctx.getProperty("sqlcl.argument") != null && Boolean.parseBoolean(ctx.getProperty("sqlcl.argument").toString())) {


			Map<String, String> ctxHashMap = ctx.getMap();
			ArrayList<String> toDelete = new ArrayList<String>();
			for (String key : ctxHashMap.keySet()) {
				try {
					int i = Integer.parseInt(key);
					if (i > 0) {
						toDelete.add(key);
					}
				} catch (NumberFormatException e) {

				}
			} 
			// Clears every positive numeric entry present when the script ends, including values
			// filled in by the `argument` command.
			for (String key :toDelete) {
				ctxHashMap.remove(key);				
			}
			@SuppressWarnings("unchecked")
			HashMap<String, String> toRestore = (HashMap<String, String>) cmd.getProperty("prop_argument");
			// There is nothing to restore when `beginEvent` saved nothing, for example if the flag
			// was switched on while the script ran.
			if (toRestore != null) {
				ctxHashMap.putAll(toRestore);
			}
		}		
	}

	@Override
	public String getStoreCommand(ScriptRunnerContext ctx) {
		// Treats an unset property as off, matching the SHOW output.
		if (ctx != null && ctx.getProperty("sqlcl.argument") != null && Boolean.parseBoolean(ctx.getProperty("sqlcl.argument").toString())) {
			return StoreRegistry.getCommand("argument", "on");
		} else {
			return StoreRegistry.getCommand("argument", "off");
		}
	}	
}
