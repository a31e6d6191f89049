/*
 * Supplies the OpenAPI v2 flavour of the Swagger model generator. Both constructors hand their
 * arguments straight to the base class, and three overrides then fix the response content type,
 * check whether a request accepts that type, and emit the securityDefinitions block. That block
 * reads the inherited containsSecuredEndpoints, authorizationURL and tokenURL fields, so it
 * depends on the base class having set them before it runs.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Default implementation
 *
 */
@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGeneratorImpl  extends SwaggerModelGeneratorBase implements SwaggerModelGenerator{
  
  /**
   * Injection entry point; every collaborator, including the connection qualified as "ords", is
   * passed unchanged to the base constructor.
   */
  @Inject
  public SwaggerModelGeneratorImpl(@Named("ords") Connection conn,
            JDBCStatements jdbc,
            Statements stmts,
            JSONStreams json,
            ResourceModulePatterns routes, 
            BindExtractor bindExtractor, 
            SQLParameters sqlParams, 
            ORDSTypes types, 
            SecurityChecker security){
    super( conn,
            jdbc,
            stmts,
            json,
            routes, 
            bindExtractor,
            sqlParams, 
            types,
            security);
  }

  /**
   * Builds a generator from only routes, JSON streams and a secured flag, without the database
   * collaborators the injected constructor takes.
   */
  public SwaggerModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json, Boolean secured) {
    super(routes, json, secured);
  }
    
  //Output is OpenAPI v2 JSON
  @Override
  protected void setResponseContentType (HttpServletResponse response){
    // Uses the same OPEN_API_V2_JSON value that canTransformRequest checks, so the declared
    // content type matches what the request accepted.
    response.setContentType(ContentTypes.OPEN_API_V2_JSON.toString());
  }      
  
  //Return true if the requester accepts the MIME type returned by this transform
  @Override
  public boolean canTransformRequest(HttpServletRequest request){
    return super.isAccepted(request, ContentTypes.OPEN_API_V2_JSON.toString());
  }
  
  //Writes the basic and OAuth2 security definitions when any endpoint is secured
  @Override
  protected void writeSecurityDefinitions(JSONWriter json){
    //No security, no security definitions
    if(!containsSecuredEndpoints){
      // Returning before the property name is written leaves no securityDefinitions key in the
      // output at all, rather than an empty object.
      return;
    }
    // Emits four schemes: BasicAuth and three OAuth2 flows, each OAuth2 entry carrying an empty
    // scopes object.
    json.propertyName("securityDefinitions");
    json.startObject();
    
    json.propertyName("BasicAuth");
    json.startObject();
    json.property("type", "basic");
    json.endObject();        
    
    json.propertyName("OAuth2Implicit");
    json.startObject();
    json.property("type", "oauth2");
    json.property("flow", "implicit");
    // The implicit flow carries only authorizationUrl, accessCode carries both URLs, and
    // application carries only tokenUrl.
    json.property("authorizationUrl", authorizationURL);
    json.propertyName("scopes");
    json.startObject();
    json.endObject();        
    json.endObject();        

    json.propertyName("OAuth2Code");
    json.startObject();
    json.property("type", "oauth2");
    json.property("flow", "accessCode");
    json.property("authorizationUrl", authorizationURL);
    json.property("tokenUrl", tokenURL);
    json.propertyName("scopes");
    json.startObject();
    json.endObject();        
    json.endObject();        
    
    json.propertyName("OAuth2ClientCredentials");
    json.startObject();
    json.property("type", "oauth2");
    json.property("flow", "application");
    json.property("tokenUrl", tokenURL);
    json.propertyName("scopes");
    json.startObject();
    json.endObject();        
    json.endObject();        
    
    // Closes securityDefinitions; every startObject above has a matching endObject, so the writer
    // ends at the same nesting depth where it started.
    json.endObject();
  }
}
