package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

/**
 * Writes the column values of JSON items, for the kinds of value it supports.
 */
public interface JSONItemWriterPlugin {
    /**
     * True when this plug-in can write the value with writeValue.
     */
    boolean isSupportedValue(Object value);

    void writeValue(Object value) throws SQLException;

    boolean isSupportedHyperlinkValue(Object value);

    /** @return the value as the href of a link, or null */
    String getHyperlinkValue(Object value);

    /**
     * Plug-ins made by the factory for one chain share the same context.
     */
    Context getContext();

    /** What a plug-in writes with. */
    interface Context {
        Dependencies getDependencies();

        JSONItemWriter getItemWriter();

        JSONWriter getJSONWriter();
    }
}
