package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jakarta.inject.Inject;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.CollectionResource;
import oracle.dbtools.rest.resource.ItemResource;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * Writes the rows of a query as JSON resources. A collection is
 * {@code {"items": [...], "hasMore", "limit", "offset", "count", "links": [self, first, prev, next]}}, paged by
 * the request's {@code offset} and {@code limit} (the query fetched one row more than the page, telling whether there
 * are more); an item is the first row, 404 when there is none. Each item holds its columns and its links (see
 * {@link ColumnClassification}).
 */
@Provides
public class JDBCCollectionResources {
    private final Dependencies deps;
    private final JSONStreams json;
    private final Pagination pagination;

    @Inject
    public JDBCCollectionResources(Log log, LegacyResultSets resultSets, JSONStreams json, Pagination pagination) {
        // One Dependencies object serves every settings object and writer made here.
        this.deps = new Dependencies(log, resultSets);
        this.json = json;
        this.pagination = pagination;
    }

    public Builder collection() {
        return new Builder();
    }

    public ItemBuilder item() {
        return new ItemBuilder();
    }

    public JDBCCallableItemResource.Builder callItem() {
        return new JDBCCallableItemResource.Builder(this);
    }

    /** Writes the current row of a query. */
    interface RowWriter {
        void write() throws SQLException;
    }

    /**
     * @return the link to a page: the request's path and query, its paging parameter {@code name} set to the value, or
     *         left out when the value is null (the first page)
     */
    static String pageUri(HttpServletRequest request, String name, Long value) {
        String query = request.getQueryString();
        // Every occurrence of the paging parameter is dropped, compared by its raw name before any
        // =.
        String page = query == null ? "" : Arrays.stream(query.split("&"))
                .filter(parameter -> !parameter.split("=", 2)[0].equals(name)).collect(Collectors.joining("&"));
        // For example, q=x&offset=50&limit=25 with offset 75 gives q=x&limit=25&offset=75, and
        // with null gives q=x&limit=25. When nothing is left, only the path remains.
        page = value == null ? page : page.isEmpty() ? name + "=" + value : page + "&" + name + "=" + value;
        return page.isEmpty() ? request.getRequestURI() : request.getRequestURI() + "?" + page;
    }

    /**
     * Writes {@code "items"}, the rows of the page each through {@code item}, then {@code "hasMore"}, {@code "limit"}
     * and {@code "offset"} when paged, and {@code "count"}.
     * @param limit the rows of a page (the query fetched one more), 0 when not paged
     * @return whether rows follow the page
     */
    static boolean items(JSONWriter json, ResultSet rs, long limit, long offset, RowWriter item) throws SQLException {
        json.propertyName("items");
        json.startArray();
        long count = 0;
        boolean hasMore = false;
        while (rs.next()) {
            // The first row past a full page only sets hasMore, so limit 25 with 26 rows fetched
            // writes 25 rows. With limit 0 every row is written and hasMore stays false.
            if (limit > 0 && count == limit) {
                hasMore = true;
                break;
            }
            item.write();
            count++;
        }
        json.endArray();
        json.propertyName("hasMore");
        json.value(hasMore);
        // limit and offset are written only when paged. count is the number of rows written.
        if (limit > 0) {
            json.propertyName("limit");
            json.value(limit);
            json.propertyName("offset");
            json.value(offset);
        }
        json.propertyName("count");
        json.value(count);
        return hasMore;
    }

    /** What collections and items share. */
    @SuppressWarnings("unchecked")
    abstract class Settings<B> {
        String parent;
        String describedBy;
        boolean editable;
        boolean hasMetadata;
        final Set<String> ignoreFields = new LinkedHashSet<>();
        boolean includeKeyFields;
        final Set<String> keyFields = new LinkedHashSet<>();
        boolean mapItemToRootObject;
        String resourceBundle;
        ItemFilter itemFilter;

        public B parent(String parent) {
            this.parent = parent;
            // This cast is unchecked, so each subclass must pass itself as B, as Builder and
            // ItemBuilder do.
            return (B) this;
        }

        public B editable(boolean editable) {
            this.editable = editable;
            return (B) this;
        }

        public B hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return (B) this;
        }

        public B ignoreFields(String... ignoreFields) {
            return ignoreFields(Arrays.asList(ignoreFields));
        }

        public B ignoreFields(Iterable<String> ignoreFields) {
            // Names are added to those already set. Nothing clears them, and a repeated name
            // counts once.
            ignoreFields.forEach(this.ignoreFields::add);
            return (B) this;
        }

        public B includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return (B) this;
        }

        public B keyFields(String... keyFields) {
            return keyFields(Arrays.asList(keyFields));
        }

        public B keyFields(Iterable<String> keyFields) {
            keyFields.forEach(this.keyFields::add);
            return (B) this;
        }

        public B mapItemToRootObject(boolean mapItemToRootObject) {
            this.mapItemToRootObject = mapItemToRootObject;
            return (B) this;
        }

        public B resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return (B) this;
        }

        public B itemFilter(ItemFilter itemFilter) {
            this.itemFilter = itemFilter;
            return (B) this;
        }

        /** Writes one row as an item. */
        void item(JSONItemWriter writer, ResultSet rs) throws SQLException {
            // Working on a copy means ignored columns are removed without changing the map the
            // result sets gave.
            Map<String, Object> row = new LinkedHashMap<>(deps.resultSets.columns(rs));
            row.keySet().removeIf(ignoreFields::contains);
            writer.writeItem(row, Hyperlinks.setBuilder().build(), JSONItemWriter.Options.builder().itemFilter(itemFilter)
                    .mapItemToRootObject(mapItemToRootObject).build());
        }

        JSONStreams json() {
            return json;
        }

        JSONItemWriter writer(HttpServletRequest request, JSONWriter out) {
            ResourceBundle bundle = null;
            if (resourceBundle != null) {
                try {
                    // The bundle is chosen by the request's locale. A missing bundle is only
                    // logged at fine level, and the writer then has none.
                    bundle = ResourceBundle.getBundle(resourceBundle, request.getLocale());
                } catch (java.util.MissingResourceException e) {
                    deps.log.fine("no resource bundle " + resourceBundle);
                }
            }
            return new JSONItemWriter(deps, UriRequest.uriRequest(request), out, bundle);
        }
    }

    public class Builder extends Settings<Builder> implements CollectionResource.Builder {
        private long pageSize;

        Builder() {
        }

        @Override
        public Builder describedBy(String describedBy) {
            this.describedBy = describedBy;
            return this;
        }

        /** @param pageSize the rows of a page at most (the request's {@code limit} may ask fewer); 0: all rows */
        public Builder pageSize(long pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Collection build() {
            return new Collection(this);
        }
    }

    public class ItemBuilder extends Settings<ItemBuilder> implements ItemResource.Builder {
        ItemBuilder() {
        }

        public Item build() {
            return new Item(this);
        }
    }

    /** A collection of the rows of a query. */
    public class Collection implements CollectionResource<ResultSet> {
        private final JDBCCollectionResources.Builder settings;

        Collection(JDBCCollectionResources.Builder settings) {
            this.settings = settings;
        }

        @Override
        public CollectionResource.Builder modify() {
            return settings;
        }

        @Override
        public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
            response.setContentType(ContentTypes.JSON.mediaType());
            // Paging applies only when the page size is above 0. Otherwise limit and offset are 0
            // and every row is written.
            PaginationMetadata paging = settings.pageSize > 0
                    ? new PaginationMetadataImpl(settings.pageSize, PaginationStrategy.ITEM_OFFSET) : null;
            long limit = paging == null ? 0 : pagination.limit(paging, request);
            long offset = paging == null ? 0 : pagination.offset(paging, request);
            // Closing this writer closes the response's writer, which ends the body.
            try (Writer out = response.getWriter()) {
                JSONWriter json = JDBCCollectionResources.this.json.jsonWriter(out);
                JSONItemWriter writer = settings.writer(request, json);
                json.startObject();
                // The items are written before the links because the links need hasMore.
                boolean hasMore = items(json, rs, limit, offset, () -> settings.item(writer, rs));
                new JSONHyperlinkSerializer(UriRequest.uriRequest(request), json).write(links(request, offset, limit, hasMore));
                json.endObject();
                json.flush();
            } catch (SQLException e) {
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        }

        /** The links of the page; the other pages keep the request's query (filter, limit) with their own offset. */
        private HyperlinkSet links(HttpServletRequest request, long offset, long limit, boolean hasMore) {
            String path = request.getRequestURI();
            String query = request.getQueryString();
            HyperlinkSet.Builder links = Hyperlinks.setBuilder()
                    .add("self", query == null ? path : path + "?" + query, false, null);
            if (limit > 0) {
                // first drops offset, so it starts at row 0.
                links.add("first", pageUri(request, "offset", null), false, null);
                if (offset > 0) {
                    // This is clamped at 0, so offset 10 with limit 25 gives prev offset 0 rather
                    // than -15.
                    links.add("prev", pageUri(request, "offset", Math.max(0, offset - limit)), false, null);
                }
                if (hasMore) {
                    // next is added only when a row followed the page.
                    links.add("next", pageUri(request, "offset", offset + limit), false, null);
                }
            }
            return links.build();
        }
    }

    /** The first row of a query as an item. */
    public class Item implements ItemResource<ResultSet> {
        private final ItemBuilder settings;

        Item(ItemBuilder settings) {
            this.settings = settings;
        }

        @Override
        public ItemResource.Builder modify() {
            return settings;
        }

        /**
         * @throws NotFoundException when the query gives no row
         */
        @Override
        public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
            try {
                // The check runs before the content type is set or anything is written.
                if (!rs.next()) {
                    throw new NotFoundException();
                }
                response.setContentType(ContentTypes.JSON.mediaType());
                try (Writer out = response.getWriter()) {
                    JSONWriter json = JDBCCollectionResources.this.json.jsonWriter(out);
                    // Only the first row is written; any further rows are ignored.
                    settings.item(settings.writer(request, json), rs);
                    json.flush();
                }
            } catch (SQLException e) {
                throw ResourceGeneratorErrors.getInstance().handle(e);
            }
        }
    }
}
