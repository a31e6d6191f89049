package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a request for a REST handler of one source type (its {@code @Named} value, e.g. {@code csv/query}).
 */
public interface ResourceGenerator {
    /**
     * Writes the response for the request. Failures surface as ServletException or IOException.
     */
    void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
