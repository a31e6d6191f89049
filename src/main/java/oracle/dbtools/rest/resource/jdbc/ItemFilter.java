package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

/**
 * Changes the columns and links of the items of a JSON resource before they are written.
 */
public interface ItemFilter {
    /** @return the columns to write, or null to keep them */
    Map<String, Object> filterColumns(Map<String, Object> item);

    /** @return the links to write, or null to keep them */
    HyperlinkSet filterLinks(HyperlinkSet links);
}
