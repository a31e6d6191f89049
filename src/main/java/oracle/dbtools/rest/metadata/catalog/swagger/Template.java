package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * A URI template of a module exposed through OpenAPI, and its handlers by method.
 */
public class Template {
    public String uriTemplate;
    /**
     * TreeMap keeps handlers sorted by method, so their output order is stable.
     */
    public Map<String, Handler> handlers = new TreeMap<>();
}
