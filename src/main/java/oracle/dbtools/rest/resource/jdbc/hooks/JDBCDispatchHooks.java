package oracle.dbtools.rest.resource.jdbc.hooks;

/**
 * Makes the hooks that call a database procedure before a module's requests are answered.
 */
public interface JDBCDispatchHooks {
    /**
     * Makes a hook that calls the given pre-hook procedure on the connection passed to it.
     */
    JDBCDispatchHook dispatchHook(String preHookProcedure);
}
