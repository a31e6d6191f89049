/*
 * Gives static access to the parameter-parser message bundle. The String constants are bundle
 * keys, and each static accessor delegates to one shared instance built on MessagesBase with the
 * bundle name and this class's loader. Callers pass a key such as USAGE or HELP_ERROR to getString
 * or format to obtain the localized text.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class ParmResources extends MessagesBase {
    /**
     * Each constant's value equals its own name, so the key in the properties bundle matches the
     * field name.
     */
    public static final String UNKNOWN_COMMAND="UNKNOWN_COMMAND";
    public static final String REQUIRED_PARM_MISSING="REQUIRED_PARM_MISSING";
    public static final String BAD_DATE_FORMAT="BAD_DATE_FORMAT";
    public static final String CONN_CLOSED="CONN_CLOSED";
    public static final String MISSING_PARAM_VALUE="MISSING_PARAM_VALUE";
    public static final String DEFAULT_SYNTAX = "DEFAULT_SYNTAX";
    public static final String USAGE = "USAGE";
    public static final String COMMAND = "COMMAND";
    public static final String BAD_COMMAND = "BAD_COMMAND";
    public static final String HELP_ERROR = "HELP_ERROR";
    public static final String UNEXPECTED_STATE = "UNEXPECTED_STATE";
    public static final String REQUIRED_SYNTAX = "REQUIRED_SYNTAX";
    public static final String ENV_DEFAULT = "ENV_DEFAULT";
    public static final String MISSING_VALIDATOR = "MISSING_VALIDATOR";
    public static final String SQL_ERR_MESSAGE = "SQL_ERR_MESSAGE";
    public static final String COMMAND_HELP = "COMMAND_HELP";
    public static final String NULL_PARM = "NULL_PARM";
    public static final String EXTRA_PARM = "EXTRA_PARM";
    public static final String CONN_REQ = "CONN_REQ";
    public static final String COMMAND_SYNTAX = "COMMAND_SYNTAX";
    public static final String DUP_PARM = "DUP_PARM";
    public static final String PARAMETERS = "PARAMETERS";
    public static final String BAD_VAL_PARM = "BAD_VAL_PARM";
    public static final String PARAMETER_SYNTAX = "PARAMETER_SYNTAX";
    public static final String NO_HELP = "NO_HELP";
    public static final String USAGE_DETAIL = "USAGE_DETAIL";
    public static final String BAD_PARM_VALUE = "BAD_PARM_VALUE";
	public static final String BAD_COMMAND_SHORT = "BAD_COMMAND_SHORT";
    public static final String UNKNOWN_PARAM = "UNKNOWN_PARAM";
    public static final String OPTIONS_ERROR = "OPTIONS_ERROR";

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.parameterparser.ParmResources"; 
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final ParmResources INSTANCE = new ParmResources();

    private ParmResources() {
        // Passing this class's loader ties the bundle lookup to the loader that loaded
        // ParmResources.
        super(BUNDLE_NAME, ParmResources.class.getClassLoader());
    }

    
    
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

	/**
     * @param key
     * @return String 
     */
    public static String get(String key) {
        // Gives the same result as getString, to which it delegates.
        return getString(key);
    }

    public static Image getImage(String key) {
        return INSTANCE.getImageImpl(key);
    }

    /**
     * Fills the keyed pattern with the arguments; CommandHelp passes the base command name for
     * USAGE_DETAIL.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Icon getIcon(String key) {
        return INSTANCE.getIconImpl(key);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
