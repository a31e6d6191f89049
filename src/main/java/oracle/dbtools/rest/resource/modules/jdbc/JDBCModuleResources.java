/*
 * Loads the stored definition of a chosen REST handler from the ORDS metadata views and converts
 * it into ResourceGeneratorMetadata. generatorMetadata runs one prepared query on the injected
 * "ords" connection, bound by handler id. The single row supplies the etag settings, source type,
 * allowed origins, a nested cursor of parameters and the handler source CLOB. The route pattern,
 * pagination and editability come from the chosen resource itself. SQL failures are mapped to
 * servlet response exceptions and I/O failures to an internal server error.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

/**
 * Modular defined JDBC resource definitions.
 * <p/>
 * All relational SQL artifacts are defined in this class.
 * 
 * 
 */
@Provides
public class JDBCModuleResources implements JDBCResource
{
    private final Statement chosenHandler;
    private final Connection conn;
    private final JDBCStatements jdbc;
    
    /**
     * Selects the chosen handler.
     */
    private static final String CHOSEN_HANDLER =
		"select "
		+ "nvl(h.items_per_page,m.items_per_page) items_per_page, "
		+ "t.etag_type, "
		+ "t.etag_query, "
		+ "h.source_type, "
		+ "m.origins_allowed, "
		+ "cursor(select "
		+ "p.name, "
		+ "p.bind_variable_name, "
		+ "p.source_type,"
		+ "p.access_method, "
		+ "p.param_type "
		+ "from ORDS_METADATA.user_ords_parameters p "
		+ "where p.handler_id = h.id) parameters, "
		+ "h.source "
		+ "from ORDS_METADATA.user_ords_modules m, "
		+ "ORDS_METADATA.user_ords_templates t, "
		+ "ORDS_METADATA.user_ords_handlers h "
		+ "where m.status = 'PUBLISHED' "
		+ "and t.id = h.template_id and m.id = t.module_id "
		+ "and h.id = :id";    
    
    @Inject
    public JDBCModuleResources(@Named("ords") Connection conn, JDBCStatements jdbc, 
    		Statements stmts)
    {
        this.conn = conn;
        this.jdbc = jdbc;
        
        // The statement is built once and reused for every lookup; its single named parameter :id
        // is bound later from the handler's numeric id.
        this.chosenHandler = stmts.query().append(CHOSEN_HANDLER).parameter("id", BigDecimal.class).build();
    }
    
    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen)
    {
        try
        {
            return handlerMetadata(chosen);
        }
        catch (SQLException e)
        {
            // SQL errors are translated by JDBCServletResponseExceptions instead of escaping as
            // checked exceptions. I/O errors, which can come from draining the source CLOB, become
            // an InternalServerException.
            throw JDBCServletResponseExceptions.handle(e);
        }
        catch (IOException e)
        {
            throw new InternalServerException(e);
        }
    }
    
    private ResourceGeneratorMetadata handlerMetadata(JDBCChosenResource hndlr) throws SQLException, IOException
    {
        final RoutePattern pattern = hndlr.pattern();
        final Number handlerId = hndlr.id();
        final PaginationMetadata pagination = hndlr.pagination();
        final boolean editable = hndlr.editable();
        // The result set closes before the query, and both stay open until the metadata has been
        // fully built.
        try (BindableQuery query = jdbc.query(conn, chosenHandler))
        {
            // Bind handler Id using a named lookup
            final Map<String, Object> parameters = Immutables.maps().builder().add("id", handlerId).build();
            query.bind(parameters);
            try (ResultSet rs = query.executeQuery())
            {
                // The handler must exist
                if (!rs.next())
                {
                    throw new ResourceHandlerNotFoundException(pattern, handlerId);
                }
                final ResourceGeneratorMetadata metadata = buildMetadata(pattern, editable, pagination, rs);
                return metadata;
            }
        }
    }
    
    private ResourceGeneratorMetadata buildMetadata(
            RoutePattern pattern, 
            boolean editable,
            PaginationMetadata pagination,
            ResultSet rs) throws SQLException, IOException
    {        
        final ResourceGeneratorMetadata.Builder<?> builder = ResourceGeneratorMetadata.builder();
        // These three values come from the chosen resource, not from the query row.
        builder.pattern(pattern)
            .editable(editable)
            .pagination(pagination);
        
        Clob source = null;
        
        try
        {
            String etag = null;
            String etagType = rs.getString("etag_type");
            // Etag mapping: HASH gives an empty string, QUERY gives the stored etag query, and any
            // other value, including null, leaves the etag null.
            if ("HASH".equals(etagType))
            {
                etag = "";
            }
            else if ("QUERY".equals(etagType))
            {
                etag = rs.getString("etag_query");
            }
            builder.etag(etag);
            builder.sourceType(rs.getString("source_type"));
            // The origins_allowed column is split into a list by Text.commaDelimited.
            builder.allowedOrigins(Text.commaDelimited(rs.getString("origins_allowed")));
            
            // The parameters column is a nested cursor read as a ResultSet. Each of its rows
            // becomes one generator parameter, and the cursor is closed before the CLOB is read.
            try (ResultSet params = (ResultSet) rs.getObject("parameters"))
            {
                while (params.next())
                {
                    addParameter(builder, params);
                }
            }
            // The whole source CLOB is drained into memory as one string for the builder content.
            source = rs.getClob("source");
            final Reader r = source.getCharacterStream();
            final StringBuilder text = new StringBuilder();
            StreamCopy.drain(r, text);
            builder.content(text.toString());
        }
        finally
        {
            // Runs on success and on failure; source is still null when an earlier step throws
            // before getClob.
            Closeables.close(source);
        }
        return builder.build();
    }
    
    private void addParameter(ResourceGeneratorMetadata.Builder<?> builder, ResultSet params) throws SQLException
    {
        // bind_variable_name becomes the parameter name, and the name column becomes its alias.
        final String name = params.getString("bind_variable_name");
        final String aliasing = params.getString("name");
        // Kind.value and ParameterAccess.value parse the stored strings before the try, so
        // exceptions from them bypass the fallback below.
        final ResourceGeneratorParameter.Kind kind = ResourceGeneratorParameter.Kind.value(params.getString("source_type"));
        final ParameterAccess access = ParameterAccess.value(params.getString("access_method"));
        final String paramType = params.getString("param_type"); 
        try 
        {
            // The first attempt maps param_type through Kind.databaseType. An
            // IllegalArgumentException from any step of this chain switches to the connection's
            // data type factory.
            builder.add(ResourceGeneratorParameterImpl.builder()
                    .name(name)
                    .aliasing(aliasing)
                    .kind(kind)
                    .access(access)
                    .type(ResourceGeneratorParameter.Kind.databaseType(paramType))
                    .build());
        }
        catch (IllegalArgumentException e) 
        {
        	try {
        		DataType dataType = JDBCDataTypeFactory.getInstance().getDataType(conn, paramType);
	            // A missing or unsupported data type rethrows the original
	            // IllegalArgumentException.
	            if (dataType == null || !dataType.isSupported()) {
	            	throw e;
	            } else {
	                builder.add(ResourceGeneratorParameterImpl.builder()
	                        .name(name)
	                        .aliasing(aliasing)
	                        .kind(kind)
	                        .access(access)
	                        .type(dataType)
	                        .build());
	            }
        	} catch (Exception ex) {
        		// Any exception from the fallback, including the rethrown e itself, lands here and
        		// is replaced by the original IllegalArgumentException, so callers always see the
        		// first mapping failure.
        		throw e;
        	}
        }        
    }    
}
