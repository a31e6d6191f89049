/*
 * Writes the results of a database call as one response. Each header value from the call is added
 * as a response header, then the remaining OUT values, less the ignored fields, are written as a
 * single JSON item with an empty link set by the item writer that the settings build. The Builder
 * doubles as the settings object and is held by the resource it builds.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.rest.resource.ItemResource;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes what a call gave back: its header values as response headers, its other OUT values (result sets as
 * lists of items) as one JSON item.
 */
public class JDBCCallableItemResource implements ItemResource<JDBCResourcesProvider.CallResults> {
    private final Builder settings;

    /**
     * The builder is held, not copied, so modify hands back the same object and later changes to
     * it affect this resource.
     */
    JDBCCallableItemResource(Builder settings) {
        this.settings = settings;
    }

    @Override
    public ItemResource.Builder modify() {
        return settings;
    }

    @Override
    public void generate(HttpServletRequest request, HttpServletResponse response, JDBCResourcesProvider.CallResults results)
            throws IOException {
        for (Map.Entry<String, String> header : results.headers().entries()) {
            // addHeader keeps repeated names; the headers go out before any of the body is
            // written.
            response.addHeader(header.getKey(), header.getValue());
        }
        response.setContentType(ContentTypes.JSON.mediaType());
        // Copied so that removing the ignored fields leaves the call's results untouched.
        Map<String, Object> item = new LinkedHashMap<>(results.parameters());
        item.keySet().removeIf(settings.ignoreFields::contains);
        try (Writer out = response.getWriter()) {
            oracle.dbtools.plugin.api.json.JSONWriter json = settings.json().jsonWriter(out);
            // An empty link set is passed, so the item gets no links beyond any its values
            // produce.
            settings.writer(request, json).writeItem(item, Hyperlinks.setBuilder().build());
            json.flush();
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    public static class Builder extends JDBCCollectionResources.Settings<Builder> implements ItemResource.Builder {
        Builder(JDBCCollectionResources resources) {
            // Settings is an inner class of JDBCCollectionResources, so it needs that instance for
            // json() and the item writer's dependencies.
            resources.super();
        }

        public JDBCCallableItemResource build() {
            return new JDBCCallableItemResource(this);
        }
    }
}
