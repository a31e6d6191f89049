package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes the rows of a query in the plain query format:
 * {@code {"items": [{"uri": {"$ref": item}, columns...}], "hasMore", "limit", "offset", "count", "first", "prev",
 * "next"}}, the links as {@code {"$ref": uri}}. The key columns (see {@link FieldMetadata}) make each item's
 * {@code uri} and are not written as columns; without key columns the items have no uri.
 */
public class LegacyQueryResource {
    private final Dependencies deps;
    private final JSONStreams json;
    private final ResourceIdentifiers ids;

    protected LegacyQueryResource(Log log, JSONStreams json, ResourceIdentifiers ids, LegacyResultSets resultSets) {
        this.deps = new Dependencies(log, resultSets);
        this.json = json;
        this.ids = ids;
    }

    /** Which columns (1-based) key the items and which are left out. */
    protected static class FieldMetadata {
        private final Set<Integer> keys;
        private final Set<Integer> ignored;

        public FieldMetadata(Set<Integer> keys, Set<Integer> ignored, ResultSet rs) {
            this.keys = keys;
            this.ignored = ignored;
        }

        public Set<Integer> ignored() {
            return ignored;
        }

        Set<Integer> keys() {
            return keys;
        }
    }

    /** @return no key columns, none left out */
    protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
        // Subclasses override this to name the key columns and the columns to leave out.
        return new FieldMetadata(Set.of(), Set.of(), rs);
    }

    /**
     * @param limit the rows of a page (the query fetched one more), 0 when not paged
     * @param offset the offset of the page's first row
     */
    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, long limit, long offset)
            throws IOException {
        response.setContentType(ContentTypes.JSON.mediaType());
        try (Writer out = response.getWriter()) {
            FieldMetadata fields = fieldMetadata(rs);
            JSONWriter json = this.json.jsonWriter(out);
            JSONItemWriter writer = new JSONItemWriter(deps, UriRequest.uriRequest(request), json, null);
            json.startObject();
            // The returned flag decides whether a "next" link is written.
            boolean hasMore = JDBCCollectionResources.items(json, rs, limit, offset, () -> {
                Map<String, Object> all = deps.resultSets.columns(rs);
                Map<String, Object> row = new LinkedHashMap<>();
                List<Object> key = new ArrayList<>();
                // Columns are 1-based as in JDBC, and key values are added in select-list order,
                // whatever the order of the set.
                for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
                    // Locale.ROOT keeps the lowercasing the same in every locale, e.g. "ID" always
                    // becomes "id".
                    String label = rs.getMetaData().getColumnLabel(column).toLowerCase(Locale.ROOT);
                    if (fields.keys().contains(column)) {
                        key.add(rs.getObject(column));
                    } else if (!fields.ignored().contains(column)) {
                        row.put(label, all.get(label));
                    }
                }
                json.startObject();
                // Without key columns an item has no uri.
                if (!key.isEmpty()) {
                    ref(json, "uri", ids.itemUri(request, key));
                }
                writer.appendItem(row);
                json.endObject();
            });
            // A limit of 0 means unpaged: no first, prev or next links.
            if (limit > 0) {
                // The first page is given no page number.
                ref(json, "first", JDBCCollectionResources.pageUri(request, "page", null));
                // Rounded down, e.g. offset 50 and limit 25 give page 2, with prev 1 and, if more
                // rows exist, next 3.
                long page = offset / limit;
                if (page > 0) {
                    ref(json, "prev", JDBCCollectionResources.pageUri(request, "page", page - 1));
                }
                if (hasMore) {
                    ref(json, "next", JDBCCollectionResources.pageUri(request, "page", page + 1));
                }
            }
            json.endObject();
            json.flush();
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * Every link is written as an object {"$ref": uri}, never as a bare string.
     */
    private static void ref(JSONWriter json, String name, String uri) {
        json.propertyName(name);
        json.startObject();
        json.property("$ref", uri);
        json.endObject();
    }
}
