package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * The handler of one method of a template: its source type and source.
 */
public interface XMLResourceHandler {
    /** @return the HTTP method, or null for GET */
    String method();

    /** @return the source type, the name of the resource generator */
    String type();

    /** @return the source, e.g. the SQL */
    String content();

    /**
     * This is iterated once for each prefix the module is built under, so it must allow repeated
     * iteration.
     */
    Iterable<? extends ResourceParameter> parameters();

    interface Builder {
        Builder method(String method);

        Builder type(String type);

        Builder content(XMLResourceHandlerContent content);

        Builder add(XMLResourceParameter parameter);

        XMLResourceHandler build();
    }
}
