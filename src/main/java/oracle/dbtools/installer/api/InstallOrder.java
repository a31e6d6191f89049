package oracle.dbtools.installer.api;

/**
 * Provides an order to pick the install options for example command line
 * options, and interactive options
 */
public interface InstallOrder {
    /** install app order default */
    public static final int INSTALL = 1000;
    /** sdw app order default */
    public static final int SDW = INSTALL - 1;
    /**
     * Zero, below the SDW (999) and INSTALL (1000) defaults.
     */
    public static final int STANDALONE  = 0;
}
