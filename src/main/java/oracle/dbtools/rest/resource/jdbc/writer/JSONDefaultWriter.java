/*
 * Serializes single column values into JSON through the context's JSONWriter, choosing an output
 * form from the DataType classification of each value. A nested result set is written as an array,
 * and each of its rows is handed back to the context's item writer through the inherited
 * writeItem. The hyperlink methods use a narrower classification: only text, numbers, booleans and
 * timestamps become link strings.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.DataType;

/**
 * A default plugin implementation for writing values.
 * 
 */
public class JSONDefaultWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin
{
    public JSONDefaultWriter(Context context)
    {
        super(context);
    }

    @Override
    public boolean isSupportedValue(Object value)
    {
        // A value counts as supported whenever DataType classifies it as anything but UNSUPPORTED;
        // writeValue still emits JSON null for any type its switch does not list.
        return DataType.datatype(value) != DataType.UNSUPPORTED;
    }

    @Override
    public void writeValue(Object value) throws SQLException
    {
        final DataType type = DataType.datatype(value);
        final JSONWriter json = getContext().getJSONWriter();
        switch (type)
        {
            case TEXT:
            {
                json.value((CharSequence) value);
                break;
            }
            case NUMBER:
            {
                json.value((Number) value);
                break;
            }
            case BOOLEAN:
            {
                json.value((Boolean) value);
                break;
            }
            case TIMESTAMP:
            {
                // JSON has no date type, so a Timestamp is written as the string produced by
                // Timestamps.toString.
                json.value(Timestamps.toString((Timestamp) value));
                break;
            }
            case ROWID:
            {
                json.value(((RowId) value).toString());
                break;
            }
            case READER:
            {
                // The JSON writer consumes the reader, and try-with-resources then closes it; an
                // IOException thrown in this block is caught and ignored, so it does not fail the
                // value.
                try (Reader r = (Reader) value)
                {
                    json.value(r);
                }
                catch (IOException e)
                {
                    // IGNORABLE - close failed
                }
                break;
            }
            case RESULT_SET:
            {
                // A result set value, such as a cursor column, becomes a JSON array of row items.
                write((ResultSet) value);
                break;
            }
            default:
            {
                // Unknown type should be standard JSON null contents that of an
                // array:
                // "{ something: [null] }"
                json.nullValue();
                break;
            }
        }

    }

    /**
     * Writes this result set to the current form result.
     * @param rs
     * @throws SQLException
     */
    private void write(final ResultSet rs) throws SQLException
    {
        final JSONWriter json = getContext().getJSONWriter();
        json.startArray();
        // Each row is read into a column-name map and passed to writeItem. This method advances
        // the result set but does not close it.
        while (rs.next())
        {
            // get the 'row' of values
            Map<String, Object> row = getContext().getDependencies().resultSets.columns(rs);
            // delegated back to ItemWriter for completion
            writeItem(row);
        }
        json.endArray();
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value)
    {
        // Only types that getStringValue can turn into text are accepted; ROWID, READER and
        // RESULT_SET values return false even though writeValue can write them.
        final DataType type = DataType.datatype(value);
        switch (type)
        {
            case TEXT:
            case NUMBER:
            case BOOLEAN:
            case TIMESTAMP:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getHyperlinkValue(Object value)
    {
        return getStringValue(value);
    }

    private String getStringValue(Object value)
    {
        // Gives null for any type outside the four scalar kinds, matching
        // isSupportedHyperlinkValue. For example, Boolean true yields "true", while a Timestamp
        // goes through Timestamps.toString as in writeValue.
        final DataType type = DataType.datatype(value);
        String text = null;
        switch (type)
        {
            case TEXT:
            case NUMBER:
            case BOOLEAN:
                text = value.toString();
                break;
            case TIMESTAMP:
                text = Timestamps.toString((Timestamp) value);
                break;
            default:
                text = null;
        }
        return text;
    }
}
