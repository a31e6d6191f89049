package oracle.dbtools.http.dispatch.hooks;

/**
 * A callback that the dispatcher of a set of path templates runs before each request it answers; each kind of
 * hook (e.g. a database procedure) says how it is run.
 */
public interface DispatchHook {
}
