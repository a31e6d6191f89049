package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The Catalog Items servlet provides access to the metadata for
 * one of the resources in the &quot;Open API Catalog&quot; collection.
 * 
 *
 */
@Provides
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogItemsServlet extends HttpServletBase {
	
    /**
     * Creates an instance of an &quot;Open API Catalog Item&quot;
     * servlet that delegates to the Swagger or the OpenAPI
     * model generator.
     */

	@Inject
	public SwaggerCatalogItemsServlet(PathTemplates paths, SwaggerModelGenerator swaggerGenerator, OpenAPIModelGenerator omodel) {
		this.paths            = paths;
		this.swaggerGenerator  = swaggerGenerator;
        this.openAPIGenerator  = omodel;
	}

	@Override
    protected void doGet(HttpServletRequest  req, HttpServletResponse response) throws ServletException, IOException {
        // The :path* capture is prefixed with "/" to form the module path, e.g. "hr/" becomes
        // "/hr/".
        String  modulePath = "/" + paths.matchedTemplate(req).parameters().get("path");
		// The Swagger generator takes the request only when it accepts it. Every other request
		// goes to the OpenAPI generator, which is therefore the default.
		if (swaggerGenerator.canTransformRequest(req)) {
	        this.swaggerGenerator.handleMetadata(req, response, modulePath);
	        
		} else {
	        this.openAPIGenerator.handleMetadata(req, response, modulePath);
		}
	}

    private final PathTemplates            paths;
    private final SwaggerModelGenerator  swaggerGenerator;
    private final OpenAPIModelGenerator  openAPIGenerator;

    
    /**
     * Fixed serialization id for this servlet class.
     */
    private static final long serialVersionUID = 653007079592405407L;


}
