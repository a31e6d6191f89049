/*
 * Gives the script runner commands their message text by key, through one shared instance built
 * with this class's name and class loader.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Messages of the script runner commands.
 */
public final class Messages extends MessagesBase {

    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(Messages.class.getName(), Messages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
}
