package oracle.dbtools.rest.resource.modules.xml;

/**
 * A URI template of a module and its handlers, one per method.
 */
public interface XMLResourceTemplate {
    String pattern();

    /** @return the entity tag query of the template, or null */
    String etag();

    Iterable<? extends XMLResourceHandler> handlers();

    interface Builder {
        Builder pattern(String pattern);

        /**
         * Adds one handler; the template is meant to hold one handler per method.
         */
        Builder add(XMLResourceHandler handler);

        XMLResourceTemplate build();
    }
}
