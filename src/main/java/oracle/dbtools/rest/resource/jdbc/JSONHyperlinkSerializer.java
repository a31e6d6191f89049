package oracle.dbtools.rest.resource.jdbc;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.HyperlinkSerializer;

/**
 * Writes the links of a resource as the {@code links} property: a list of {@code {rel, href[, templated][, title]}};
 * relative hrefs are resolved against the request's path. No property when there are no links.
 */
public class JSONHyperlinkSerializer implements HyperlinkSerializer {
    private final UriRequest uri;
    private final JSONWriter json;

    public JSONHyperlinkSerializer(UriRequest uri, JSONWriter json) {
        this.uri = uri;
        this.json = json;
    }

    @Override
    public void write(HyperlinkSet links) {
        // An empty set writes nothing, not even an empty links array, so callers need not check
        // first.
        if (!links.iterator().hasNext()) {
            return;
        }
        json.propertyName("links");
        json.startArray();
        for (HyperlinkSet.Hyperlink link : links) {
            json.startObject();
            json.property("rel", link.rel());
            // Templated hrefs are written as they are, because quoting would also encode their
            // braces.
            json.property("href", link.templated() ? link.href() : resolve(link.href()));
            if (link.templated()) {
                json.propertyName("templated");
                json.value(true);
            }
            if (link.title() != null) {
                json.property("title", link.title());
            }
            json.endObject();
        }
        json.endArray();
    }

    private String resolve(String href) {
        // A leading scheme such as "http:" marks an absolute URI, which is kept as it is.
        if (href.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return href;
        }
        try {
            // Relative hrefs resolve against context path plus path info, e.g. "7" under
            // "/ords/hr/emp/" gives "/ords/hr/emp/7".
            return new URI(null, null, uri.getContextPath() + uri.getPathInfo(), null).resolve(relative(href)).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // An href that cannot be resolved is written unchanged instead of failing the
            // response.
            return href;
        }
    }

    /** An href that is already a URI reference (a request's path and query) as it is, else with its characters quoted. */
    private static URI relative(String href) throws URISyntaxException {
        try {
            return new URI(href);
        } catch (URISyntaxException notEncoded) {
            // Only the part before the first '?' is the path; the rest is the query, each quoted
            // on its own.
            int q = href.indexOf('?');
            return new URI(null, null, q < 0 ? href : href.substring(0, q), q < 0 ? null : href.substring(q + 1), null);
        }
    }
}
