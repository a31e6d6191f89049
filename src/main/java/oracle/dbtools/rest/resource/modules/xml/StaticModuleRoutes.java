/*
 * Takes the dispatch metadata of the default, admin and CDB-only admin module sets at construction
 * and returns each list unchanged through its own accessor. Because those sets are built when
 * their loaders are created, the lists show exactly what each loader managed to load.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.util.List;

import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Exposes module routes for the default APIs and admin modules plus CDB only
 * admin modules.
 * 
 */
@Provides
public class StaticModuleRoutes {

  private final List<DispatchMetaData> defaultModulesMetadata;
  private final List<DispatchMetaData> adminModulesMetadata;
  private final List<DispatchMetaData> cdbOnlyAdminModulesMetadata;

  @Inject
  StaticModuleRoutes(StaticModules defaultModules, StaticAdminModules adminModules, StaticCDBOnlyAdminModules cdbOnlyAdminModules) {
    // Each list is read once here; callers get the same list instance that dispatchMetaData()
    // returned.
    defaultModulesMetadata = defaultModules.metadata().dispatchMetaData();
    adminModulesMetadata = adminModules.metadata().dispatchMetaData();
    cdbOnlyAdminModulesMetadata = cdbOnlyAdminModules.metadata().dispatchMetaData();
  }

  public List<DispatchMetaData> defaultModulesDispatchMetaData() {
    return defaultModulesMetadata;
  }

  public List<DispatchMetaData> adminModulesDispatchMetaData() {
    return adminModulesMetadata;
  }

  public List<DispatchMetaData> cdbOnlyAdminModulesDispatchMetaData() {
    return cdbOnlyAdminModulesMetadata;
  }

}
