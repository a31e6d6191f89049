package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The scripts of one step of an installation or upgrade, in the order they
 * run, each with its arguments.
 */
public class Scripts {
    private final String folder;
    private final List<Script> scripts = new ArrayList<>();
    private String scriptType;

    /**
     * @param folder the folder, below {@code db/}, the script paths are
     *            relative to
     */
    public Scripts(String folder) {
        this.folder = folder;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    /**
     * Adds a script to run after the ones added before.
     *
     * @param name the script's file name
     * @param args the script's arguments
     * @param nlsDescrip the id of the text shown while the script runs
     * @param filePath the folder of the script, below the folder of the scripts;
     *            empty for the folder itself
     * @return the script
     */
    public Script create(String name, List<String> args, String nlsDescrip, String filePath) {
        Script script = new Script(name, args, nlsDescrip, filePath);
        scripts.add(script);
        return script;
    }

    public List<Script> getScripts() {
        // A read-only view; scripts created later still show up in it.
        return Collections.unmodifiableList(scripts);
    }

    /**
     * A script and its arguments.
     */
    public final class Script {
        /**
         * Each script keeps its enclosing Scripts, whose folder getPath reads.
         */
        private final String name;
        private final List<String> args;
        private final String nlsDescrip;
        private final String filePath;

        private Script(String name, List<String> args, String nlsDescrip, String filePath) {
            this.name = name;
            // The arguments are copied, so later changes to the caller's list do not reach the
            // script; a null list throws.
            this.args = Collections.unmodifiableList(new ArrayList<>(args));
            this.nlsDescrip = nlsDescrip;
            this.filePath = filePath;
        }

        public String getName() {
            return name;
        }

        public List<String> getArgs() {
            return args;
        }

        public String getNlsDescrip() {
            return nlsDescrip;
        }

        /**
         * @return the script's path below {@code db/}, such as
         *         {@code upgrade/ords_upgrade_init.sql}
         */
        public String getPath() {
            // A null filePath counts as empty.
            String path = folder + (filePath == null ? "" : filePath);
            // A slash is added only when the path is non-empty and lacks one: folder upgrade and
            // name x.sql give upgrade/x.sql; an empty path gives just the name.
            return path.isEmpty() || path.endsWith("/") ? path + name : path + "/" + name;
        }
    }
}
