/*
 * Turns a list of XML resource module paths into one ResourceModuleDelegate. The constructor
 * bundles the injected module, routing, hook and generator services into one XMLResourceModuleSet
 * dependency set. For each path, using loads the resource from the class loader, looks up which
 * API description lists that path, and adds the stream with that API to a builder. It then builds
 * the delegate.
 */
package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;

/**
 * A central configuration for loading XML Resource Modules into dispatch
 * functions bound to Servlets.
 * <p/>
 * Supply this configuration with XML Resources for Modules and receive dispatch
 * functions.
 * 
 * 
 */
@Provides
public class ResourceModuleDelegates
{
    private final DispatchableServletDependencies dispatchableDependencies;
    private final XMLResourceModuleSet.Dependencies resourceModuleDependencies;
    private final ClassLoaderResources resources;
    private final APIDescriptions apiDescriptions;

    @Inject
    public ResourceModuleDelegates(XMLResourceModules modules, PathTemplates pathTemplates,
            ResourceModulePatterns routes, JDBCDispatchHooks hooks,
            ResourceGenerators resourceGenerators, DispatchableServletDependencies dispatchableDependencies,
            ClassLoaderResources resources, APIDescriptions apiDescriptions)
    {
        // The fifth dependency is passed as null. This single dependency bundle is shared by every
        // builder that using creates.
        this.resourceModuleDependencies = new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, null, resourceGenerators);
        this.dispatchableDependencies = dispatchableDependencies;
        this.resources = resources;
        this.apiDescriptions = apiDescriptions;
    }

    public ResourceModuleDelegate using(String... resourceModules) throws IOException
    {
        // A fresh builder on each call, so delegates from separate calls do not share modules.
        ResourceModuleDelegate.Builder builder = new ResourceModuleDelegate.Builder(resourceModuleDependencies, dispatchableDependencies);
        for (String resourcePath : resourceModules)
        {
            Resource resource = resources.get(resourcePath);
            // The stream is closed as soon as builder.add returns, so add must consume the content
            // before returning.
            try (InputStream content = resource.inputStream())
            {
                // Map the source path of this resource to an API
                APIDescription api = belongsTo(resourcePath);
                // api is null when no API description lists this path.
                builder.add(api, content);
            }
        }
        final ResourceModuleDelegate delegate = builder.build();
        return delegate;
    }

    /**
     * Resolves the resources resource to API dependency.
     * 
     * @param resourcePath the source path of the resource
     * @return The API to this resources dependency
     */
    private APIDescription belongsTo(String resourcePath)
    {
        // The first API in names() order wins if its admin, CDB-only admin or regular module paths
        // contain the exact path string.
        for (String apiName : apiDescriptions.names())
        {
            APIDescription api = apiDescriptions.api(apiName);
            if (api.adminModulePaths().contains(resourcePath)
                    || api.cdbOnlyAdminModulePaths().contains(resourcePath)
                    || api.modulePaths().contains(resourcePath))
            {
                return api;
            }
        }
        // Null means no described API claims the module.
        return null;
    }
}
