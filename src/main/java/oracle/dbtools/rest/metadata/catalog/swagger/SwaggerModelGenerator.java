package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the OpenAPI v2 (Swagger) document of a module.
 */
public interface SwaggerModelGenerator {
    /** @return whether the request accepts the document this generator writes */
    boolean canTransformRequest(HttpServletRequest request);

    /** @param modulePath the module's URI prefix */
    void handleMetadata(HttpServletRequest request, HttpServletResponse response, String modulePath) throws IOException;
}
