package oracle.dbtools.installer.api;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Provides installation prompts and settings for different installs
 * 
 */
public interface InstallationProvider {
    /**
     * Return the generic prompts for the installation type
     * 
     * @param type
     * @param settings
     * @return the prompted settings
     * @throws Exception
     */
    Map<String, String> prompts(InstallType type, Map<String, String> settings) throws Exception;

    /**
     * Return the interactive prompts and use settings if an existing
     * installation
     * 
     * @param type
     * @param settings
     * @param ordsSettings
     *            (null if completely new install)
     * @return
     * @throws Exception
     */
    Map<String, String> prompts(InstallType type, Map<String, String> settings, Map<String, ConfigurationSetting> ordsSettings) throws Exception;

    /**
     * Return the command line non-interactive settings
     * 
     * @param type
     * @param settings
     * @return
     * @throws Exception
     */
    Map<String, String> nonInteractive(InstallType type, Map<String, String> settings) throws Exception;

    /**
     * Get the command line options as part of installation
     * @param type
     * @param builder
     */
    void getCommandLineOptions(InstallType type, CommandLineInterface.Definition builder);

    /**
     * Set of valid options
     * @return
     */
    Set<String> getOptions();

    /**
     * For a specific provider validate the options
     * @param cmdLineOptions
     * @return
     * @throws Exception
     */
    boolean validOptions(Map<String, String> cmdLineOptions) throws Exception;

}
