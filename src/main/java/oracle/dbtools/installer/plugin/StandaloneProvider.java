package oracle.dbtools.installer.plugin;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The standalone server's part of the install prompts. The standalone server (the {@code serve} command) takes no
 * install settings of its own: its port is the setting {@code standalone.http.port}, which install does not write.
 */
@Provides
public class StandaloneProvider {
}
