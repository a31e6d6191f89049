/*
 * Supplies the injected JDBCDispatchHooks service, turning a pre-hook procedure name into a
 * dispatch hook.
 */
package oracle.dbtools.rest.resource.jdbc.hooks;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The default provider for {@link JDBCDispatchHooks}
 * 
 * 
 */
@Provides
public class JDBCDispatchHooksProvider implements JDBCDispatchHooks
{
    @Inject
    JDBCDispatchHooksProvider()
    {
    }

    @Override
    public JDBCDispatchHook dispatchHook(String preHookProcedure)
    {
        // Each call builds a new JDBCDispatchHookImpl; nothing is cached between calls.
        return new JDBCDispatchHookImpl(preHookProcedure);
    }

}
