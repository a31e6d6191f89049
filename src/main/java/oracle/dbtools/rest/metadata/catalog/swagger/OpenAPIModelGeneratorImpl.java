/*
 * Specialises the shared Swagger model generator to emit OpenAPI 3.0.0 documents. The base class
 * calls these hooks for the version field, the info and servers block, each handler's parameters
 * and requestBody, the components section, status content wrappers and security references.
 * writeRequestBodyParameters fills collections passed in by the caller: the definitions set, the
 * payload set, the payload list and a counter. The payload list is the same kind of List<Payload>
 * that writeDefinitions receives when it writes schemas. Every $ref points under
 * #/components/schemas/, and the response is typed as OpenAPI v3 JSON.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides(value = {OpenAPIModelGenerator.class})
public class OpenAPIModelGeneratorImpl extends SwaggerModelGeneratorBase 
    implements OpenAPIModelGenerator {
    
    // Hands all injected collaborators straight to the base class.
    @Inject
    public OpenAPIModelGeneratorImpl(
            @Named("ords")         Connection            conn,
                   JDBCStatements    jdbc,
                   Statements        stmts,
                   JSONStreams       json,
                   ResourceModulePatterns routes,
                   BindExtractor     bindExtractor,
                   SQLParameters     sqlParams,
                   ORDSTypes         types,
                   SecurityChecker   security) {
        super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types, security);
    }
       
    // Lighter constructor that takes route patterns, the JSON factory and a secured flag, for use
    // without a database connection.
    public OpenAPIModelGeneratorImpl(ResourceModulePatterns resources, JSONStreams json, Boolean secured) {
        super(resources, json, secured);
    }

    @Override
    protected void addStandardVersion(JSONWriter json) {
      json.property("openapi", "3.0.0");
    }
    
    @Override
    protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest request)
    {
        json.propertyName("info");
        json.startObject();
        json.property("title", "ORDS generated API for " + module.name);
        json.property("version", "1.0.0");
        json.endObject();
        
        json.propertyName("servers");
        json.startArray();
        json.startObject();
        // The server URL is the request URL with "/open-api-catalog" removed; String.replace
        // removes every occurrence, so a path "/ords/x/open-api-catalog/" becomes "/ords/x/".
        final String uri = request.getRequestURL().toString();
        final String url = uri.replace("/open-api-catalog", "");
        json.property("url", url);

        // The module comments are HTML-escaped while keeping Markdown, and are passed through
        // includeIfExists.
        includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
        
        json.endObject();
        json.endArray();
    }

    @Override
    protected boolean shouldWriteProduces() {
        // OpenAPI 3 declares media types inside content maps, so the base class is told not to
        // write a produces list.
        return false;
    }

    @Override
    protected void writeRequestBodyParameters(JSONWriter json, Module module,
      Handler handler, TreeSet<String> definitions, List<Payload> payloads,
      TreeSet<Parameter> payload, PayLoadCounter payloadCounter,
      List<String> consumes)
    {
      // Only non-GET handlers with body parameters get a requestBody; in that case their body and
      // query values are moved into the payload instead of being listed as parameters.
      boolean shouldWritePayload = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);
      // Handlers with no parameters get neither a "parameters" array nor a requestBody.
      if(handler.parameters.isEmpty()) { return; }
      
      json.propertyName("parameters");
      json.startArray();

      final List<Parameter> implicit = new ArrayList<>();
      Boolean hasImplicitBodyParams = false;
      Boolean hasExplicitBodyParams = false;
      // Because this starts as true, the writing block below runs for every handler that reaches
      // it.
      Boolean hasURIParams = true;

      for (Parameter param : handler.parameters.values()) {
        // This branch covers explicit parameters and implicit query parameters; only IN ones are
        // kept. Implicit ones go to the implicit list, explicit ones go to the payload, and
        // non-simple explicit types are added to definitions.
        if(!param.implicit || (param.implicit && param.sourceType.equals("query")))
        {
          if (param.accessMethod.equals("IN")) {
            if (param.implicit) {
              hasImplicitBodyParams = true;
              implicit.add(param);
            }
            else {
              hasExplicitBodyParams = true;
              payload.add(param);

              if(!types.isSimpleType(param)) {
                definitions.add(param.paramType);
              }
            }
          } 
        }
        else if(param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "body".equalsIgnoreCase(param.sourceType)) {
         hasImplicitBodyParams = true;
         implicit.add(param);
        }
        else if(param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "URI".equalsIgnoreCase(param.sourceType))
        {
          hasURIParams = true;
          implicit.add(param);
        }
      }
      
      if(hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams)
      {
        // Implicit body and query parameters move into the payload when a requestBody will be
        // written. URI parameters are always written here as parameter objects with a string
        // schema.
        for (final Parameter impl : implicit) {
          if(impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query"))
          {
            if(shouldWritePayload && !impl.sourceType.equalsIgnoreCase("uri"))
            {
              payload.add(impl);
              continue;
            }
            json.startObject();
            
            // getOpenAPIIn decides the location; only the value "path" adds required=true below.
            String in = getOpenAPIIn(impl, handler);
            
            json.property("name", impl.name);
            json.property("in", in);
            if ("path".equals(in)) {
              // path parameters are required by definition
              json.propertyName("required");
              json.value(Boolean.TRUE);
            }
            json.propertyName("schema");
            json.startObject();
            json.property("type", "string");
            includeIfExists(json, "pattern", impl.pattern);
            json.endObject();
            // The description is chosen in this order: the parameter's own escaped comments;
            // otherwise, for an AutoREST module with primary keys, a sentence naming those keys;
            // otherwise the literal "implicit".
            if (impl.comments != null && impl.comments.length() > 0) {
              json.property("description", Text.escapeHtml(impl.comments));
            } else {
              if (module.isAutoREST && module.getPrimaryKyes().size() > 0) {
                json.property("description", buildPrimaryKeysSentence(module));
              } else {
                json.property("description", "implicit");
              }
            }
            json.endObject();
          }
        }

        // The payload TreeSet now holds explicit IN parameters plus any implicit ones moved in
        // above, visited in the set's sort order.
        for (Parameter expl : payload) {
          if(expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri"))
          {
            // This skip also covers explicit URI parameters, so none of these reach the parameters
            // array when a requestBody is written.
            if(shouldWritePayload) { continue; } //written at the bottom
            // Explicit IN URI parameters are written with their mapped type and pattern and marked
            // required.
            if(expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI"))
            {
              json.startObject();
              json.property("name", expl.name);
              includeIfExists(json, "in", getOpenAPIIn(expl, handler));
              json.propertyName("schema");
              json.startObject();
              includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
              json.endObject();
              json.propertyName("required");
              json.value(Boolean.TRUE);
              json.endObject();
              continue;
            }
            else if(types.isSimpleType(expl)) {
              json.startObject();
              json.property("name", expl.name);
              includeIfExists(json, "in", getOpenAPIIn(expl, handler));
              json.propertyName("schema");
              json.startObject();
              includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
              json.endObject();
            }
            else {
              json.startObject();
              json.propertyName(expl.name);
              json.startObject();
              json.property("$ref", getDefinitionsPrefix() + expl.paramType);
              json.endObject();
            }
          json.endObject();
          }
          else if(types.isSimpleType(expl)) {
            json.startObject();
            json.property("name", expl.name);
            includeIfExists(json, "in", getOpenAPIIn(expl, handler));
            json.propertyName("schema");
            json.startObject();
            includeIfExists(json, "type", getOpenAPIType(expl.paramType));
            includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
            json.endObject();
            json.propertyName("required");
            json.value(Boolean.TRUE);
            json.endObject();
          }
          else {
            json.startObject();
            json.propertyName(expl.name);
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + expl.paramType);
            json.endObject();
            json.endObject();
          }
        }
      }
      json.endArray();
      if(shouldWritePayload && !handler.parameters.isEmpty())
      {         
          // Builds the payload schema name: prefix, "_", then BATCHLOAD or ITEM, plus "_n" once
          // the counter is above 1. For example, prefix "EMP" with counter 2 on a non-batch
          // handler gives "EMP_ITEM_2".
          StringBuilder payloadName = new StringBuilder(module.getPayloadPrefix());
          payloadName.append("_");
          // A handler counts as a batch load only when its source type equals this exact string.
          final boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
          if (isBatchLoad) {
            payloadName.append("BATCHLOAD");
          } else {
            payloadName.append("ITEM");
          }
          if (payloadCounter.payloadId.intValue() > 1) {
            payloadName.append("_");
            payloadName.append(payloadCounter.payloadId);
          }

          Payload candidate = new Payload(handler, payload, payloadName.toString());
          // If an equal Payload is already registered, its instance and name are reused so the
          // $ref matches the existing schema. Only new non-batch payloads are added and advance
          // the counter; batch payloads are never added.
          if (payloads.contains(candidate)) {
              candidate = payloads.get(payloads.indexOf(candidate));
          }else if(!isBatchLoad) {
            payloads.add(candidate);
              payloadCounter.increment();
          }

          
          json.propertyName("requestBody");
          json.startObject();
          
          json.propertyName("content");
          json.startObject();
          // A non-batch handler gets one application/json entry referencing the payload schema. A
          // batch handler gets an empty schema for each MIME type in consumes.
          if(!isBatchLoad)
          {
            json.propertyName("application/json");
            json.startObject();
            json.propertyName("schema");
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + candidate.name);
            json.endObject();
            json.endObject();
          }
          else
          {
            for(String mime : consumes)
            {
              json.propertyName(mime);
              json.startObject();
              json.propertyName("schema");
              json.startObject();
              json.endObject();
              json.endObject();
            }
          }

          json.endObject();
          json.endObject();
       }
    }

    @Override
    protected void writeDefinitions(JSONWriter json, final Set<String> rawOracleTypes,
        final List<Payload> payloads, final List<String> consumes, String payloadSchema,
        String payloadSchemaName)
    {
        // The components section is omitted when skipDefinitions holds and no secured endpoint was
        // seen.
        if (skipDefinitions(rawOracleTypes, payloads) && !containsSecuredEndpoints) { return; }

        json.propertyName("components");
        json.startObject();

        // Within components, the order is securitySchemes, then schemas, then the bodies written
        // by writeBodies.
        writeSecurityDefinitions(json);

        json.propertyName("schemas");
        json.startObject();
        writeDefinitionsAndPayloads(json, rawOracleTypes, payloads, payloadSchema, payloadSchemaName);
        json.endObject();

        writeBodies(json, payloads, consumes);

        json.endObject();
    }

    @Override
    protected void writeSecurityDefinitions(JSONWriter json)
    {
      // Schemes are declared only if some endpoint was found to be secured.
      if(!containsSecuredEndpoints) { return; }

      json.propertyName("securitySchemes");
      json.startObject();

      // These three scheme names must stay identical to the keys in writeSecurityReferences,
      // because references resolve by name.
      json.propertyName("BasicAuth");
      json.startObject();
      json.property("type", "http");
      json.property("scheme", "basic");
      json.endObject();

      json.propertyName("BearerAuth");
      json.startObject();
      json.property("type", "http");
      json.property("scheme", "bearer");
      json.endObject();

      json.propertyName("OAuth2");
      json.startObject();
      json.property("type", "oauth2");

      json.propertyName("flows");
      json.startObject();

      // implicit
      json.propertyName("implicit");
      json.startObject();
      // The authorizationURL and tokenURL fields are inherited; the OAuth2 flows use them with
      // empty scope maps.
      json.property("authorizationUrl", authorizationURL);
      json.propertyName("scopes");
      json.startObject();
      json.endObject();
      json.endObject();


      // authorizationCode
      json.propertyName("authorizationCode");
      json.startObject();
      json.property("authorizationUrl", authorizationURL);
      json.property("tokenUrl", tokenURL);
      json.propertyName("scopes");
      json.startObject();
      json.endObject();
      json.endObject();

      // clientCredentials
      json.propertyName("clientCredentials");
      json.startObject();
      json.property("tokenUrl", tokenURL);
      json.propertyName("scopes");
      json.startObject();
      json.endObject();
      json.endObject();

      json.endObject();
      json.endObject();


      json.endObject();
    }

    @Override
    protected String getDefinitionsPrefix()
    {
        // Every $ref built in this class starts with this prefix, which points at the schemas
        // object inside components.
        return "#/components/schemas/";
    }
    
    @Override
    protected void writeConsumes(JSONWriter json, List<String> consumes)
    {
        // openapi3 consumes are added via requestBody directly
    }
    
    @Override
    protected void setResponseContentType(HttpServletResponse response) {
        // Sets the response media type to the OpenAPI v3 JSON type.
        response.setContentType(ContentTypes.OPEN_API_V3_JSON.mediaType());
    }
    
    @Override
    public boolean canTransformRequest(HttpServletRequest request) 
    {
        // Requests accepting either the v3-specific or the generic OpenAPI JSON type are served by
        // this generator.
        return super.isAccepted( request, ContentTypes.OPEN_API_V3_JSON.toString())
                || super.isAccepted( request, ContentTypes.OPEN_API_JSON.toString());

    }
    
    @Override
    protected void writeStatusContentEnd(JSONWriter json) {
        // Closes the two objects opened by writeStatusContentStart, the media-type entry and then
        // content, so the two methods must be called as a pair.
        json.endObject();
        json.endObject();        
    }
    
    @Override
    protected void writeStatusContentStart(JSONWriter json) {
        json.propertyName("content");
        json.startObject();

        json.propertyName("application/json");
        json.startObject();
    }
    
    @Override
    protected void writeSecurityReferences(JSONWriter json)
    {
      // Each scheme sits in its own requirement object, so in OpenAPI any one of them satisfies
      // the requirement; the empty arrays request no scopes.
      json.propertyName("security");
      json.startArray();

      json.startObject();
      json.propertyName("BasicAuth");
      json.startArray();
      json.endArray();
      json.endObject();

      json.startObject();
      json.propertyName("BearerAuth");
      json.startArray();
      json.endArray();
      json.endObject();

      json.startObject();
      json.propertyName("OAuth2");
      json.startArray();
      json.endArray();
      json.endObject();

      json.endArray();
    }


}
