package oracle.dbtools.rest.resource.modules.xml;

/**
 * A REST module: the URI prefix its templates are under and the settings they share.
 */
public interface XMLResourceModule {
    String name();

    /**
     * This may be null, which means an empty prefix. A leading slash is dropped when the module
     * belongs to an API.
     */
    String uriPrefix();

    /**
     * This is iterated once for each versioned prefix, so it must allow repeated iteration.
     */
    Iterable<? extends XMLResourceTemplate> templates();

    /** @return the procedure run before each request, or null */
    String preHook();

    /** @return the rows of a page of its paginated handlers, or null */
    Integer pageSize();

    /** @return the comma separated origins allowed to read it from a browser, or null */
    String originsAllowed();

    String disabledBy();

    String enabledBy();

    String enabledByCondition();

    String resourceBundle();

    String introducedSince();

    String removedSince();

    String describedBy();

    interface Builder {
        Builder name(String name);

        Builder uriPrefix(String uriPrefix);

        Builder pageSize(Integer pageSize);

        Builder add(XMLResourceTemplate template);

        XMLResourceModule build();
    }
}
