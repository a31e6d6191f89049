/*
 * Resolves help text for a key from a required master bundle and an optional backup bundle, both
 * loaded through the given class loader. If neither bundle has the key, the key comes back wrapped
 * in exclamation marks: "foo" gives "!foo!".
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.Help;

import java.util.function.Function;

/** Looks up a help message by key in the master bundle, falling back to the backup bundle.
 * 
 */
class HelpMessages implements Function<String,String>{

    Messages Master_Bundle = null;
    Messages Backup_Bundle = null;

    public HelpMessages(String Master_Bundle_Name, String Backup_Bundle_Name, ClassLoader cl) {
        Master_Bundle = new Messages(Master_Bundle_Name, cl);
        // With no backup name this field stays null, so apply checks only the master bundle.
        if (Backup_Bundle_Name != null)
            Backup_Bundle = new Messages(Backup_Bundle_Name, cl);

    }

    public String apply(String key){
        if (Master_Bundle.getStringImpl(key) != null) {
            return Master_Bundle.getStringImpl(key);
        }
        if (Backup_Bundle != null) {
            if (Backup_Bundle.getStringImpl(key) != null){
                return Backup_Bundle.getStringImpl(key);
            }
        }
        return "!" + key + "!";
    }

}
