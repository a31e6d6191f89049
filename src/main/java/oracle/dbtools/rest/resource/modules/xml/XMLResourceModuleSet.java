/*
 * Turns XML resource module documents into dispatch metadata and serves them through a servlet.
 * The Builder reads each module and applies its privilege, pre-hook, page size, origins and
 * enablement settings. It then expands each template into route patterns: once under the plain
 * prefix, or, for a module that belongs to an API, once per supported version plus "latest" and
 * "stable". Each module's metadata is wrapped in a MetadataAdapter and collected into an immutable
 * list. The dispatcher's chooser scores requests against those adapters, and the delegate services
 * the request. A matching score becomes an XMLResourceHandlerScore, which resolves the handler's
 * generator metadata through a handle function.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.versioning.StaticAPIVersions;

public class XMLResourceModuleSet {

    /**
     * Receives the list built by Builder.build, one entry per module that loaded.
     */
    XMLResourceModuleSet(Iterable<Dispatchable<ServletRequest>> metadata) {
        this.metadata = metadata;
    }

    public DispatchableServlet dispatcher(
            DispatchableServletDependencies deps,
            ResourceGenerators resourceGenerators) {
        // Each call creates a new servlet over the same module list.
        return new Dispatcher(deps, resourceGenerators, this.metadata);
    }

    @Override
    public String toString() {
        return Iterables.join(this.metadata, ", ");
    }

    /**
     * Only MetadataAdapter entries carry DispatchMetaData; entries of any other type are skipped.
     */
    List<DispatchMetaData> dispatchMetaData() {
        List<DispatchMetaData> dispatchMetaData = new ArrayList<>();
        for (Dispatchable<ServletRequest> dispatchable: metadata) {
            if (dispatchable instanceof MetadataAdapter) {
                dispatchMetaData.add(((MetadataAdapter)dispatchable).metadata);
            }
        }
        return dispatchMetaData;
    }

    public static class Builder {

        public Builder(XMLResourceModuleSet.Dependencies deps) {
            this.deps = deps;
            // Starts with the privileges from the dependencies. A later modulePrivileges call
            // replaces them, and only for modules added after it, because the privilege is looked
            // up while each module is read.
            this.modulePrivileges = deps.modulePrivileges;
            this.metadata = deps.lists.builder();
        }

        /**
         * A null belongsTo means the module is routed under its plain prefix with no API
         * versioning. If the module's routes duplicate an existing pattern, or its settings raise
         * IllegalArgumentException, the module is left out and logged when log is non-null. The
         * builder is still returned either way. Read errors from the stream itself propagate.
         */
        public XMLResourceModuleSet.Builder add(APIDescription belongsTo, InputStream in, Log log) throws IOException {
            Objects.requireNonNull(in);
            XMLResourceModule module = this.deps.modules.read(in);
            try {
                DispatchMetaData moduleMetadata = this.read(module, belongsTo);
                this.metadata.add(new MetadataAdapter(moduleMetadata));
            } catch (DuplicateRoutePatternException e) {
                // print pattern to help user debug issue
                if(log != null) {
                    log.severe("Unable to load XML resource module " + module.name() + ". DuplicateRoutePatternException: "+ e.duplicate());
                }
            } catch (IllegalArgumentException e) {
                if(log != null) {
                    log.severe("Unable to load XML resource module " + module.name() + ". Cause: "+e.getMessage());
                }
            }
            return this;
        }

        public Builder add(InputStream in, Log log) throws IOException {
            return add(null, in, log);
        }

        /**
         * Only modules that reached the list through add are included.
         */
        public XMLResourceModuleSet build() {
            return new XMLResourceModuleSet(this.metadata.build());
        }

        public XMLResourceModuleSet.Builder modulePrivileges(ModulePrivileges modulePrivileges) {
            this.modulePrivileges = modulePrivileges;
            return this;
        }

        /**
         * Adds one path template per module template to the given metadata builder. read calls
         * this once per prefix, so a versioned module contributes the same templates several times
         * under different prefixes.
         */
        protected void buildPathTemplates(XMLResourceModule module, String uriPrefix, DispatchMetaData.Builder metadata) {
            for (XMLResourceTemplate template: module.templates()) {
                RoutePattern pattern = deps.routes.servicePattern(uriPrefix, template.pattern());
                PathTemplateMetaData.Builder pathTemplate = PathTemplateMetaData.builder(pattern);

                // determine if the template contains a mutable http method
                boolean editable = false;
                // The editable flag is shared by every handler of the template. For example, a
                // template with GET and POST handlers marks both handlers editable, because POST
                // is not a read method.
                for (XMLResourceHandler handler : template.handlers()) {
                    if (handler.method() != null && !HttpMethod.isRead(handler.method())) {
                        editable = true;
                        break;
                    }
                }

                for (XMLResourceHandler handler: template.handlers()) {
                    // A handler with no method is registered as GET.
                    String httpMethod = HttpMethod.GET.method();
                    if (handler.method() != null) { httpMethod = handler.method(); }
                    MethodMetaData.Builder method = MethodMetaData.builder(httpMethod);
                    ResourceGeneratorMetadata.Builder<?> handlerBuilder = ResourceGeneratorMetadata.builder();
                    handlerBuilder.content(handler.content());
                    handlerBuilder.sourceType(handler.type());
                    for (ResourceParameter parameter: handler.parameters()) {
                        // The parameter's XML type is resolved from its declared type together
                        // with its type system.
                        handlerBuilder.add(ResourceGeneratorParameterImpl.builder()
                            .name(parameter.name())
                            .aliasing(parameter.aliasing())
                            .kind(parameter.kind())
                            .access(parameter.access())
                            .type(ResourceGeneratorParameter.Kind.xmlType(ResourceGeneratorParameter.Kind.xmlTypeName(parameter.type(), parameter.typeSystem())))
                            .build());
                    }
                    handlerBuilder.pattern(pattern);
                    handlerBuilder.etag(template.etag());
                    handlerBuilder.editable(editable);
                    // Pagination metadata depends on both the module and the handler.
                    handlerBuilder.pagination(new XMLPaginationMetadata(module, handler, this.deps.resourceGenerators));
                    handlerBuilder.describedBy(module.describedBy());
                    handlerBuilder.resourceBundle(module.resourceBundle());
                    method.handle(handlerBuilder.build());
                    pathTemplate.add(method.build());
                    // Set on each handler pass; the value is the same every time, so the template
                    // accepts any authentication scheme.
                    pathTemplate.authScheme(HTTPAuthenticationScheme.ANY);
                }
                // Templates with no handlers still produce an empty path template.
                metadata.pathTemplate(pathTemplate.build());
            }
        }

        private DispatchMetaData read(XMLResourceModule module, APIDescription belongsTo) {
            // A module without a URI prefix is routed directly under the service pattern root.
            String uriPrefix = "";

            if(module.uriPrefix() != null) {
                uriPrefix = module.uriPrefix();
            }

            DispatchMetaData.Builder metadata = DispatchMetaData.builder();
            // A privilege is required only when a privilege source exists and it names one for
            // this module.
            if (this.modulePrivileges != null) {
                String privilege = this.modulePrivileges.modulePrivilege(module.name());
                if (privilege != null) { metadata.requiresPrivilege(privilege); }
            }
            String preHook = module.preHook();
            // A pre-hook name is ignored when no hook registry was supplied.
            if(preHook != null && this.deps.hooks != null) {
                DispatchHook hook = this.deps.hooks.dispatchHook(preHook);
                metadata.hook(hook);
            }
            metadata.pageSize(module.pageSize());
            metadata.allowedOrigins(module.originsAllowed());
            metadata.disabledBy(module.disabledBy());
            metadata.enabledBy(module.enabledBy());
            metadata.enabledByCondition(module.enabledByCondition());
            metadata.resourceBundle(module.resourceBundle());

            // without an API, build the path templates under the plain prefix
            if(null == belongsTo) {
                buildPathTemplates(module, uriPrefix, metadata);
            }
            // otherwise build path templates for each supported API version
            else {
                // remove any leading / as we are placing the prefix on the end of a servlet path
                if(uriPrefix.startsWith("/")) { uriPrefix = uriPrefix.substring(1); }
                // The module's own version bound overrides the API's; otherwise the API's bound
                // applies.
                APIVersion introducedSince = (module.introducedSince() != null) ? StaticAPIVersions.instance().version(module.introducedSince()) : belongsTo.introducedSince();
                metadata.introducedSince(introducedSince);
                // A null removedSince means the module is still present in the newest versions.
                APIVersion removedSince = (module.removedSince() != null) ? StaticAPIVersions.instance().version(module.removedSince()) :  belongsTo.removedSince();
                metadata.removedSince(removedSince);
                metadata.deprecatedSince(belongsTo.deprecatedSince());
                metadata.apiDescription(belongsTo);
                metadata.describedBy(module.describedBy());
                // For example, with API versions 1, 2 and 3, introducedSince 2 and removedSince 3,
                // only version 2 gets templates. With removedSince null, versions 2 and 3 both do.
                for (APIVersion ver: belongsTo.versions()) {
                    // only versions from introducedSince up to, but excluding, removedSince
                    if (ver.compareTo(introducedSince)>=0 && (removedSince==null || ver.compareTo(removedSince)<0)) {
                        // The prefix is composed as base path, then the version number with a
                        // trailing slash, then the module prefix.
                        String versionedUriPrefix = URIs.create(belongsTo.basePath()).resolve(ver.versionNumber()+"/").resolve(uriPrefix).toString();
                        buildPathTemplates(module, versionedUriPrefix, metadata);
                    }
                }
                // "latest" and "stable" apply only if the API is current and not removed
                if (StaticAPIVersions.instance().latest().equals(belongsTo.latest()) && (removedSince==null)) {
                    // The same templates are registered again under the "latest" and "stable"
                    // segments.
                    String versionedUriPrefix = URIs.create(belongsTo.basePath()).resolve("latest/").resolve(uriPrefix).toString();
                    buildPathTemplates(module, versionedUriPrefix, metadata);
                    String stableUriPrefix = URIs.create(belongsTo.basePath()).resolve("stable/").resolve(uriPrefix).toString();
                    buildPathTemplates(module, stableUriPrefix, metadata);
                }
            }

            // Routes are recorded on the API only after every prefix has been expanded, so the API
            // sees each versioned, latest and stable route.
            DispatchMetaData dispatchMetaData = metadata.build();
            if (belongsTo != null) {
                belongsTo.addRoutes(dispatchMetaData.routes());
            }

            return dispatchMetaData;
        }

        private final XMLResourceModuleSet.Dependencies deps;
        private final ImmutableList.Builder<Dispatchable<ServletRequest>> metadata;
        private ModulePrivileges modulePrivileges;
    }

    /**
     * Holds what the builder needs to read modules and build routes; resourceGenerators is public
     * for callers outside this package.
     */
    public static class Dependencies {
        public final ResourceGenerators resourceGenerators;

        public Dependencies(
            XMLResourceModules modules,
            PathTemplates pathTemplates,
            ResourceModulePatterns routes,
            JDBCDispatchHooks hooks,
            ModulePrivileges modulePrivileges,
            ResourceGenerators resourceGenerators)
        {
            this.modules = modules;
            this.pathTemplates = pathTemplates;
            this.routes = routes;
            this.modulePrivileges = modulePrivileges;
            this.hooks = hooks;
            this.resourceGenerators = resourceGenerators;
        }

        final JDBCDispatchHooks hooks;
        /**
         * Each Dependencies instance creates its own list factory, which the builder uses for its
         * module list.
         */
        final Lists lists = Immutables.lists();
        final ModulePrivileges modulePrivileges;
        final XMLResourceModules modules;
        final PathTemplates pathTemplates;
        final ResourceModulePatterns routes;
    }

    /**
     * Inner servlet: the chooser scores requests against the module list captured at construction,
     * and the delegate services matched requests.
     */
    private final class Dispatcher extends DispatchableServletBase {
        private Dispatcher(DispatchableServletDependencies deps, ResourceGenerators generators, Iterable<Dispatchable<ServletRequest>> metadata) {
            super(deps);
            this.chooser = new ModulesChooser(deps.log(), deps.timers(), metadata);
            this.delegate = new ModulesDispatcherDelegate(deps, generators);
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            return this.chooser.canDispatch(request);
        }

        protected void service(HttpServletRequest req,
                HttpServletResponse resp) throws ServletException, IOException {
            this.delegate.service(req, resp);
        }

        private final ModulesChooser chooser;
        private final ModulesDispatcherDelegate delegate;

        private static final long serialVersionUID = 2375666622941514128L;
    }

    /**
     * @param handles turns the handle of a matched method into the handler's metadata
     * @return the module's templates as a dispatchable whose scores are {@link ResourceHandlerScore}s
     */
    public static Dispatchable<ServletRequest> dispatchable(DispatchMetaData metadata,
            Function<Object, ResourceGeneratorMetadata> handles) {
        return new MetadataAdapter(metadata, handles);
    }

    private static class MetadataAdapter implements Dispatchable<ServletRequest> {
        MetadataAdapter(DispatchMetaData metadata) {
            // Handles stored by buildPathTemplates are already ResourceGeneratorMetadata, so this
            // function casts them and returns them unchanged.
            this(metadata, handle -> (ResourceGeneratorMetadata) handle);
        }

        MetadataAdapter(DispatchMetaData metadata, Function<Object, ResourceGeneratorMetadata> handles) {
            this.metadata = metadata;
            this.handles = handles;
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            // Non-matching scores pass through unchanged, as do matching scores that are neither
            // MetaDataScore nor AllowedMethodsScore.
            DispatchScore score = metadata.canDispatch(request);
            if (score.isMatch()) {
                if (score instanceof MetaDataScore) {
                    return new XMLResourceHandlerScore(metadata, (MetaDataScore)score, handles);
                } else if (score instanceof AllowedMethodsScore) {
                    AllowedMethodsScore allowed = (AllowedMethodsScore)score;
                    // For an allowed-methods match, only its GET handler score is wrapped, so the
                    // handler can be resolved through this adapter.
                    return allowed.adaptGetHandler(s -> new XMLResourceHandlerScore(metadata, (MetaDataScore)s, handles));
                }
            }
            return score;
        }

        @Override
        public String toString() {
            return this.metadata.toString();
        }

        private final DispatchMetaData metadata;
        private final Function<Object, ResourceGeneratorMetadata> handles;
    }

    /**
     * Wraps a matching MetaDataScore; ordering, pattern, origins and policy all come from the
     * wrapped score, and isMatch is fixed at true.
     */
    private static class XMLResourceHandlerScore implements ResourceHandlerScore {
        private XMLResourceHandlerScore(DispatchMetaData metadata, MetaDataScore score,
                Function<Object, ResourceGeneratorMetadata> handles) {
            this.metadata = metadata;
            this.score = score;
            this.handles = handles;
        }

        public Iterable<String> allowedOrigins() {
            return this.score.allowedOrigins();
        }

        @Override
        public CommonMetaData common() {
            return this.score.common();
        }

        @Override
        public int compareTo(DispatchScore o) {
            return this.score.compareTo(o);
        }

        @Override
        public ResourceHandlerScore handler(HttpServletRequest request)
                throws MethodNotAllowedException {
            // Re-scores the module against the full HTTP request. When only the method failed to
            // match, the request is rejected with the allowed methods. The method check comes
            // before the disabled check, so a wrong method on a disabled module is reported as
            // method-not-allowed.
            DispatchScore score = this.metadata.canDispatch(request);
            if (score instanceof HasAllowedMethods) {
                throw new MethodNotAllowedException(((HasAllowedMethods)score).allowedMethods());
            }
            if (this.metadata.isDisabled(request)) {
                throw new DisabledException();
            }

            MetaDataScore match = (MetaDataScore)score;
            // The new score keeps the same metadata and handle function but uses the match for
            // this request.
            return new XMLResourceHandlerScore(this.metadata, match, this.handles);
        }

        @Override
        public boolean isMatch() {
            return true;
        }

        @Override
        public RoutePattern pattern() {
            return this.score.pattern();
        }

        public CrossOriginSharingPolicy policy() {
            return this.score.policy();
        }

        @Override
        public ResourceGeneratorMetadata resourceGeneratorMetadata() {
            // The handle function turns the matched method's handle into its generator metadata.
            return this.handles.apply(this.score.handle());
        }

        private final DispatchMetaData metadata;
        private final MetaDataScore score;
        private final Function<Object, ResourceGeneratorMetadata> handles;
    }

    private final Iterable<Dispatchable<ServletRequest>> metadata;
}
