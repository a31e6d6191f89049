package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * A plug-in that defines privileges.
 */
public interface HasPrivileges {
    /**
     * @return the privilege of that name, null when this plug-in does not define it
     */
    Privilege privilege(String name);
}
