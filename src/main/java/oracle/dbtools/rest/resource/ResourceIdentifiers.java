package oracle.dbtools.rest.resource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the URIs of the items of a collection: the collection's path followed by the item's key values
 * (percent-encoded, comma separated).
 */
@Provides
public class ResourceIdentifiers {

    public String itemUri(HttpServletRequest request, Iterable<?> keyValues) {
        StringJoiner key = new StringJoiner(",");
        for (Object value : keyValues) {
            // URLEncoder turns a space into + and a real + into %2B, so this replace only touches
            // spaces. Commas in values become %2C and stay apart from the separator.
            key.add(URLEncoder.encode(PrimitiveTypes.string(value), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        String collection = request.getRequestURI();
        // E.g. path /emp with keys 7 and "a b" gives /emp/7,a%20b. No keys gives /emp/.
        return (collection.endsWith("/") ? collection : collection + "/") + key;
    }
}
