/*
 * Builds one privilege set when the application starts, from JSON privilege resources found on the
 * class path. It first adds the resources listed by each described API, tagged with that API, and
 * then the resources listed in the static manifests. A resource that cannot be found is logged as
 * a warning and skipped. An IOException while reading one resource is logged as severe and does
 * not stop the others. Every query afterwards, whether for an authorization constraint, the
 * mappings or a module's privilege, is delegated to that single built set.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

@Provides({HasAuthorizationMappings.class, StaticPrivileges.class})
@ApplicationScoped
public class StaticPrivileges implements HasAuthorizationMappings, ModulePrivileges {

    @Inject
    StaticPrivileges(
        Log log,
        StaticManifests manifests,
        ClassLoaderResources classLoaderResources,
        JSONObjects json,
        AuthorizationConstraints auth,
        APIDescriptions apiDescriptions) {

        // One dependency bundle is shared by every add call on the builder below.
        JSONPrivilegeSet.Dependencies deps = new JSONPrivilegeSet.Dependencies(json, auth, log);
        JSONPrivilegeSet.Builder privileges = new JSONPrivilegeSet.Builder(deps);
        // API privilege resources are added before manifest ones, so the builder always sees them
        // in that order.
        for (String pluginName: apiDescriptions.names()) {
            APIDescription api = apiDescriptions.api(pluginName);
            for (String privilegePath: api.privilegePaths()) {
                Resource privilegeResource = classLoaderResources.get(privilegePath);
                if (privilegeResource == null) {
                    log.warning("failed to locate module: " + privilegePath);
                    continue;
                }
                // Try-with-resources closes the stream even when add throws.
                try (InputStream in = privilegeResource.inputStream()) {
                    privileges.add(api, in);
                } catch (IOException e) {
                    log.severe(e);
                }
            }
        }
        // Manifest privileges are added without an API description.
        for (String privilegePath: manifests.privileges()) {
            Resource privilegeResource = classLoaderResources.get(privilegePath);
            if (privilegeResource == null) {
                log.warning("failed to locate privilege: " + privilegePath);
                continue;
            }
            try (InputStream in = privilegeResource.inputStream()) {
                privileges.add(in);
            } catch (IOException e) {
                log.severe(e);
            }
        }
        // Built once here, and read by the three query methods below.
        this.privileges = privileges.build();
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        return privileges.authorizationConstraint(request);
    }

    public AuthorizationMappings mappings() {
        return privileges.mappings();
    }

    @Override
    public String modulePrivilege(String moduleName) {
        return privileges.modulePrivilege(moduleName);
    }

    private final JSONPrivilegeSet privileges;
}
