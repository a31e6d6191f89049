package oracle.dbtools.rest.resource.modules.xml;

/**
 * Knows which privilege protects a module.
 */
public interface ModulePrivileges {
    /** @return the name of the privilege protecting the module, or null */
    String modulePrivilege(String moduleName);
}
