package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * What all the path templates of a set of dispatch metadata (e.g. a module) share.
 */
public interface CommonMetaData {
    /** @return the name of the privilege a request must hold, or null */
    String requiresPrivilege();

    /** @return the hook run before each request, or null */
    DispatchHook hook();
}
