package oracle.dbtools.plugin.api.conf;

/**
 * One setting of a configuration: its value as text.
 */
public interface ConfigurationSetting {
    /**
     * @return the value of the setting
     */
    String value();
}
