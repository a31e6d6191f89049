/*
 * Lists the kinds of install operation a request can ask for.
 */
package oracle.dbtools.installer.api;

public enum InstallType {
    INSTALL,
    INSTALL_ADB,
    INSTALL_REPAIR,
    INSTALL_STATUS,
    UNINSTALL;
}
