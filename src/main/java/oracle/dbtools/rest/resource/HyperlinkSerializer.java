package oracle.dbtools.rest.resource;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

/**
 * Writes the hyperlinks of a resource.
 */
public interface HyperlinkSerializer {
    /**
     * Writes every link in the given set.
     */
    void write(HyperlinkSet links);
}
