package oracle.dbtools.rest.resource.modules.xml;

/**
 * The source of a handler, written as a CDATA section.
 */
public interface XMLResourceHandlerContent {
    String text();

    /**
     * build returns the builder's own instance, so a later call to text changes it.
     */
    interface Builder {
        Builder text(String text);

        XMLResourceHandlerContent build();
    }
}
