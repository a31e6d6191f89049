package oracle.dbtools.plugin.api.conf;

/**
 * The settings the program runs with.
 */
public interface Configuration {
    /**
     * @param key the setting's name
     * @param defaultValue the value when the setting is absent
     * @return the setting's value
     */
    String get(String key, String defaultValue);
}
