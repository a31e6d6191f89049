package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * A handler (one method of a template) exposed through OpenAPI, with its parameters by name.
 */
public class Handler {
    public String method;
    public String sourceType;
    public String source;
    public String comments;
    /** the URI template of the handler's template, as defined */
    public String uriTemplate;
    /**
     * TreeMap keeps parameters sorted by name, so their output order is stable.
     */
    public Map<String, Parameter> parameters = new TreeMap<>();
}
