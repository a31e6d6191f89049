package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

/**
 * A convenience abstract class for implementing a
 * {@link JSONItemWriterPlugin} with a final implementation to required plugin
 * methods.
 * <p/>
 * Concrete classes need only implement the REST Plugin methods in order to
 * compile and use this writer plugin.
 * 
 * 
 */
public abstract class JSONAbstractWriterPlugin implements JSONItemWriterPlugin {
    private final Context context;

	/**
	 * An empty link set, built once per plugin instance and shared by every overload that takes no
	 * links.
	 */
	protected final HyperlinkSet NOLINKS;
    
    /**
     * Constructs a new plugin using the specified context.
     * 
     * @param context the context for this JSONItemWriterPlugin
     */
    public JSONAbstractWriterPlugin(Context context) {
        this.context = context;
        NOLINKS = Hyperlinks.setBuilder().build();
    }

    /**
	 * Write this row (an array of column vals keyed by column name)
	 * 
	 * @param row
	 * @param links 
	 * @param options
	 * @throws SQLException
	 */
	protected final void writeItem(Map<String, Object> row, HyperlinkSet links, JSONItemWriter.Options options)
			throws SQLException {
		// These methods are final so that every row goes through the context's item writer;
		// subclasses cannot route it elsewhere.
		context.getItemWriter().writeItem(row, links, options);
	}

	/**
	 * Write this row (an array of column vals keyed by column name)
	 * 
	 * @param row
	 * @param options
	 * @throws SQLException
	 */
    protected final void writeItem(Map<String, Object> row, JSONItemWriter.Options options)
            throws SQLException {
        // Puts the empty link set in place of the links argument, then behaves like the
        // three-argument form.
        context.getItemWriter().writeItem(row, NOLINKS, options);

	}
    
	/**
	 * Write this row (an array of column vals keyed by column name)
	 * 
	 * @param row
	 * @throws SQLException
	 */
	protected final void writeItem(Map<String, Object> row)
			throws SQLException {
		// Calls the item writer's two-argument overload, so no options are passed at all, unlike
		// the overload above.
		context.getItemWriter().writeItem(row, NOLINKS);
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public final Context getContext(){
        return context;
    }    
    
}
