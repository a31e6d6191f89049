/*
 * Reads the first row of a result set that has already been executed and writes it as one JSON
 * object. LegacyResultSets turns the row into a map of column label to value, and a JSONItemWriter
 * built for the request writes that map. Any SQLException is turned into the error of the resource
 * generator.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jakarta.inject.Inject;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes the first row of a query as one JSON object of its columns; 404 when there is no row.
 */
@Provides
public class LegacyQueryOneRowResource {
    private final Dependencies deps;
    private final JSONStreams json;

    @Inject
    LegacyQueryOneRowResource(Log log, JSONStreams json, LegacyResultSets resultSets) {
        this.deps = new Dependencies(log, resultSets);
        this.json = json;
    }

    public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
        try {
            // The cursor must be before the first row. If the result is empty, not found is raised
            // before the content type is set or the writer is opened, so nothing has been written
            // yet.
            if (!rs.next()) {
                throw new NotFoundException();
            }
            response.setContentType(ContentTypes.JSON.mediaType());
            try (Writer out = response.getWriter()) {
                JSONWriter json = this.json.jsonWriter(out);
                json.startObject();
                // columns() reads the current row, so it has to follow the next() above. Rows
                // after the first are never read.
                new JSONItemWriter(deps, UriRequest.uriRequest(request), json, null).appendItem(deps.resultSets.columns(rs));
                json.endObject();
                json.flush();
            }
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
