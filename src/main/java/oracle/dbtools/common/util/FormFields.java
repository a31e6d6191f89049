package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a request's {@code application/x-www-form-urlencoded} body
 * (and query string), by name.
 */
public final class FormFields implements Iterable<String> {
    private final HttpServletRequest request;

    public FormFields(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public Iterator<String> iterator() {
        // The names are copied into a list first, so each call gives a new iterator over the names
        // as they are at that moment.
        return Collections.list(request.getParameterNames()).iterator();
    }

    /**
     * @return the first value of the field, or null
     */
    public String get(String name) {
        // For a field sent more than once, only the first value is returned; this class gives no
        // access to the others.
        return request.getParameter(name);
    }
}
