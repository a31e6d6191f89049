package oracle.dbtools.rest.resource.jdbc.writer;

/**
 * Makes the plug-in that writes the values of JSON items: inline JSON, then the default kinds of value.
 */
public final class JSONWriterPluginFactory {
    private static final JSONWriterPluginFactory INSTANCE = new JSONWriterPluginFactory();

    private JSONWriterPluginFactory() {
    }

    public static JSONWriterPluginFactory getInstance() {
        return INSTANCE;
    }

    public JSONItemWriterPlugin getJSONItemWriterPlugin(JSONItemWriterPlugin.Context context) {
        // Order matters: inline JSON is checked first, and every other value falls through to the
        // default writer. Both plug-ins share the context.
        return new JSONInlineWriter(context, new JSONDefaultWriter(context));
    }
}
