/*
 * Loads the admin modules that each registered API marks as CDB-only into their own
 * XMLResourceModuleSet, once per application. For each API, each CDB-only path is resolved as a
 * class loader resource. A missing resource logs a warning naming the path and the API; a found
 * one is streamed into the builder with its API. A Throwable raised while reading is logged as
 * severe and does not stop the remaining paths. The finished set is exposed through metadata() to
 * its dispatcher and to StaticModuleRoutes.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.InputStream;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides
@ApplicationScoped
public class StaticCDBOnlyAdminModules {

  private final XMLResourceModuleSet metadata;

  @Inject
  StaticCDBOnlyAdminModules(
    Log log,
    StaticManifests manifests,
    ClassLoaderResources classLoaderResources,
    XMLResourceModules modules,
    PathTemplates uriTemplates,
    ResourceModulePatterns routes,
    JDBCDispatchHooks hooks,
    StaticPrivileges privileges,
    ResourceGenerators resourceGenerators,
    APIDescriptions apiDescriptions) {
    XMLResourceModuleSet.Dependencies deps = new XMLResourceModuleSet.Dependencies(
      modules,
      uriTemplates,
      routes,
      hooks,
      privileges,
      resourceGenerators
    );
    // Modules that fail to load are logged and skipped.
    XMLResourceModuleSet.Builder metadata = new XMLResourceModuleSet.Builder(deps);
    for (String pluginName : apiDescriptions.names()) {
      APIDescription api = apiDescriptions.api(pluginName);
      // Only cdbOnlyAdminModulePaths are read here, which keeps these modules in a separate set
      // from the ones StaticAdminModules loads.
      for (String modulePath : api.cdbOnlyAdminModulePaths()) {
        Resource moduleResource = classLoaderResources.get(modulePath);
        if (moduleResource == null) {
          log.warning("failed to locate module: " + modulePath + " for API: " + pluginName);
        } else {
          // The stream is closed by try-with-resources whether or not the builder accepts the
          // module.
          try (InputStream in = moduleResource.inputStream()) {
            metadata.add(api, in, log);
          } catch (Throwable e) {
            log.severe("Error occurred reading: " + modulePath);
            log.severe(e);
          }
        }
      }
    }
    // Building after the loops means the set holds the modules of every API that loaded without
    // error.
    this.metadata = metadata.build();
  }

  XMLResourceModuleSet metadata() {
    return metadata;
  }
}
