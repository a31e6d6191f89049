/*
 * Forms a link in a chain of writer plug-ins. An InlineJSONValue has its stored text replayed
 * token by token into the shared JSONWriter, so it appears as JSON structure and not as a quoted
 * string. Every other value, and every hyperlink question, goes to the next plug-in.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.StringReader;
import java.sql.SQLException;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.InlineJSONValue;

/**
 * Writes inline JSON values as JSON (the text is parsed and its tokens written); every other value is handed to
 * the next plug-in.
 */
class JSONInlineWriter extends JSONAbstractWriterPlugin {
    private final JSONItemWriterPlugin next;

    JSONInlineWriter(Context context, JSONItemWriterPlugin next) {
        super(context);
        this.next = next;
    }

    @Override
    public boolean isSupportedValue(Object value) {
        // A value is supported if this plug-in or any later one in the chain supports it.
        return value instanceof InlineJSONValue || next.isSupportedValue(value);
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        if (!(value instanceof InlineJSONValue)) {
            next.writeValue(value);
            return;
        }
        JSONWriter json = getContext().getJSONWriter();
        try (JsonParser parser = Json.createParser(new StringReader(((InlineJSONValue) value).text()))) {
            while (parser.hasNext()) {
                // Each parser event becomes the matching writer call. For example, {"a":[1,true]}
                // gives startObject, propertyName a, startArray, value 1, value true, endArray and
                // endObject.
                switch (parser.next()) {
                case START_OBJECT:
                    json.startObject();
                    break;
                case END_OBJECT:
                    json.endObject();
                    break;
                case START_ARRAY:
                    json.startArray();
                    break;
                case END_ARRAY:
                    json.endArray();
                    break;
                case KEY_NAME:
                    json.propertyName(parser.getString());
                    break;
                case VALUE_STRING:
                    json.value(parser.getString());
                    break;
                case VALUE_NUMBER:
                    // BigDecimal keeps the number exactly as written, so 0.1 is not rounded
                    // through a double.
                    json.value(parser.getBigDecimal());
                    break;
                case VALUE_TRUE:
                    json.value(true);
                    break;
                case VALUE_FALSE:
                    json.value(false);
                    break;
                // The only JsonParser event not handled above is VALUE_NULL.
                default:
                    json.nullValue();
                }
            }
        } catch (JsonParsingException e) {
            // A parse error is reported as a SQLException, like a failed column read. Tokens
            // written before the error stay written.
            throw new SQLException("the inline JSON column does not hold JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        // Inline values are never treated as hrefs here.
        return next.isSupportedHyperlinkValue(value);
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return next.getHyperlinkValue(value);
    }
}
