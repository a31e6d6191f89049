/*
 * Produces only an ETag header for a resource, without writing a body. service runs the injected
 * "json/collection" generator into a synthetic response, digests the captured body with the entity
 * tag builder, and sets the resulting tag as the ETag header on the real response.
 */
package oracle.dbtools.rest.resource.generator.etag;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Generates an entity tag for a resource.
 * 
 */
@Provides
@Named("etag/digest")
public class EntityTagGenerator
    implements
    ResourceGenerator {

    /**
     * Defines a constructor for use by DI.
     * 
     * @param entityTags The entity tag support.
     * @param json The JSON generator.
     * @param responses The HTTP responses.
     */
    @Inject
    EntityTagGenerator(
        EntityTags entityTags,
        @Named("json/collection")
        ResourceGenerator json,
        HttpResponses responses) {
        this.entityTags = entityTags;
        this.json = json;
        this.responses = responses;
    }

    @Override
    public void service(
        ResourceGeneratorMetadata metadata,
        HttpServletRequest request,
        HttpServletResponse response)
        throws
        ServletException,
        IOException {
        // The synthetic response captures the JSON output so that none of it reaches the client.
        SyntheticHttpResponse resp = responses.response(request);
        json.service(metadata, request, resp);

        EntityTag tag = entityTags.builder()
                                  .append(resp.getBody())
                                  .build();
        // The header is set only after the whole body has been generated, since the tag is
        // computed from all of it.
        response.setHeader(HttpHeader.ETAG.text(), tag.toString());
    }

    /**
     * The collection generator injected by the name "json/collection", used only to produce the
     * body that is digested.
     */
    private final ResourceGenerator json;
    private final HttpResponses responses;
    private final EntityTags entityTags;
}
