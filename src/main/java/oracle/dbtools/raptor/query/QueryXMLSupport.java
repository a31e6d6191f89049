/*
 * Parses a query XML resource once per resource name and keeps its queries in a map by id.
 * getQueryXMLSupport hands out the cached instance, whose constructor reads the file, and getQuery
 * then looks the query up in that map.
 */
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.util.XPaths;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.util.Logger;

/**
 * The queries of a query XML file: {@code <queries><query id="..."><sql>...</sql></query>...</queries>}.
 * One file is read once.
 */
public final class QueryXMLSupport {

    /**
     * Keyed by the resource's toString, so two resources with the same text share one instance; an
     * instance whose read failed is cached as well.
     */
    private static final Map<String, QueryXMLSupport> CACHE = new ConcurrentHashMap<>();

    private final Map<String, Query> queries = new HashMap<>();

    private QueryXMLSupport(MetaResource resource) {
        try (InputStream in = resource.openStream()) {
            NodeList nodes = XPaths.parse(in).getElementsByTagName("query");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element query = (Element) nodes.item(i);
                NodeList sql = query.getElementsByTagName("sql");
                String id = query.getAttribute("id");
                // A later query with the same id replaces an earlier one; a query without a sql
                // element is kept with null SQL.
                queries.put(id, new Query(id, sql.getLength() == 0 ? null : sql.item(0).getTextContent().trim()));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the instance keeps the queries read before
            // the failure.
            Logger.severe(QueryXMLSupport.class, "Can't read queries " + resource, e);
        }
    }

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        return CACHE.computeIfAbsent(resource.toString(), k -> new QueryXMLSupport(resource));
    }

    /**
     * @return the query of the id, or null when the file has none
     */
    public Query getQuery(String id, Connection conn) {
        return queries.get(id);
    }
}
