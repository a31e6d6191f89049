/*
 * Runs a callable database object for a request and writes its OUT values back as one item.
 * service turns callable metadata into an executable statement, binds it from the request, and
 * executes it. It then collects the outbound parameters and renders them through a call item
 * resource built by itemResource. It commits on the injected connection only after rendering
 * returns. Integrity constraint violations are mapped separately from other SQL errors.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCallableItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;

/**
 * Generates a callable resource for a JDBC based object.
 */
@Provides
@Named("object/execute")
public class ObjectExecuteGenerator implements ResourceGenerator {

	/**
	 * Same connection the call runs on; committed after a successful call.
	 */
	private final Connection conn;
	private final JDBCResources jdbc;
	private final ObjectStatements stmts;
	private final JDBCCollectionResources resources;

	@Inject
	ObjectExecuteGenerator(
			Connection conn, 
			JDBCResources jdbc,
			JDBCCollectionResources resources,
			ObjectStatements stmts
			) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.resources = resources;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if( metadata instanceof JDBCCallableGeneratorMetadata) {
			JDBCCallableGeneratorMetadata objectMetadata = (JDBCCallableGeneratorMetadata)metadata;
			metadata = stmts.execute(objectMetadata);
		} else {
			throw new IllegalArgumentException();
		}
		// The call is closed by try-with-resources whether execution succeeds or throws.
		try( BindableCall call = jdbc.call(metadata,request) ) {
            BindableCallResults results = call.execute();
            JDBCResourcesProvider.CallResults outbound = jdbc.outboundParameters(metadata,results);
			itemResource(metadata).generate(request,response,outbound);
			// Commit happens only after the response is generated; if generate throws, nothing is
			// committed here.
			conn.commit();
		} catch( SQLIntegrityConstraintViolationException e ) {
			throw IntegrityConstraintViolations.handle(e);
		} catch( SQLException e ) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

    /**
     * Always copies the editable flag; JDBC metadata also passes its field visibility and key
     * settings, while other metadata leaves those at the builder defaults.
     */
    protected JDBCCallableItemResource itemResource(ResourceGeneratorMetadata metadata) {
        JDBCCallableItemResource.Builder item = resources.callItem();
        item.editable(metadata.editable());
        if( metadata instanceof JDBCResourceGeneratorMetadata ) {
            JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata)metadata;
            item.hasMetadata(jdbcMetadata.hasMetadata());
            item.ignoreFields(jdbcMetadata.ignoredFields());
            item.includeKeyFields(jdbcMetadata.includeKeyFields());
            item.keyFields(jdbcMetadata.keyFields());			
        }
        return item.build();
    }
	
}
