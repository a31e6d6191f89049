/*
 * Gives static access to the message bundle named by BUNDLE_NAME through one private MessagesBase
 * instance loaded with this class's class loader. Each static method forwards to the matching Impl
 * method on that instance, and the key constants name entries that ToolLogger reads, such as
 * LOG_TOOL_START.
 */
package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ToolLoggerResources extends MessagesBase
{

    // Keys from resources
    public static final String LOG_PROCESS_END="LOG_PROCESS_END";
    public static final String LOG_TOOL_END="LOG_TOOL_END";
    public static final String TIMINGELAPSEDTOTAL="TIMINGELAPSEDTOTAL";
    public static final String EXCEPTION_CHECK_LOG="EXCEPTION_CHECK_LOG";
    public static final String EXCEPTION="EXCEPTION";
    public static final String LOG_FILE_CREATION_ERROR="LOG_FILE_CREATION_ERROR";
    public static final String LOG_WARNING="LOG_WARNING";
    public static final String LOG_STEP_START="LOG_STEP_START";
    public static final String LOG_SEPARATOR="LOG_SEPARATOR";
    public static final String LOG_STEP_END="LOG_STEP_END";
    public static final String TIMINGELAPSED="TIMINGELAPSED";
    public static final String LOG_ERROR="LOG_ERROR";
    public static final String LOG_PROCESS_START="LOG_PROCESS_START";
    public static final String LOG_TOOL_START="LOG_TOOL_START";
    /**
     * ToolLogger's one-argument constructor uses this string as the default log file base name.
     */
    public static final String TOOL="TOOL";

    
    private final static String BUNDLE_NAME = "oracle.dbtools.raptor.utils.ToolLoggerResources"; //$NON-NLS-1$

  /**
   * Created when the class is initialised, so every static call shares one bundle wrapper.
   */
  private static final ToolLoggerResources INSTANCE =
      new ToolLoggerResources();

  /**
   * Private (this is a singleton class please use getBundle or
   * getString method).
   */
  private ToolLoggerResources()
  {
    super(BUNDLE_NAME, ToolLoggerResources.class.getClassLoader());
  }

  public static ResourceBundle getBundle()
  {
    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key)
  {
    // Gives the same result as getString for the same key.
    return getString(key);
  }

  public static Image getImage(String key)
  {
    return INSTANCE.getImageImpl(key);
  }
  
  public static String format(String key, Object... arguments)
  {
    // Fills the arguments into the message for key; ToolLogger passes the tool name and start time
    // for LOG_TOOL_START.
    return INSTANCE.formatImpl(key, arguments);
  }
  
  public static Icon getIcon(String key)
  {
    return INSTANCE.getIconImpl(key);
  }

  public static Integer getInteger(String key)
  {
    return INSTANCE.getIntegerImpl(key);
  }

}
