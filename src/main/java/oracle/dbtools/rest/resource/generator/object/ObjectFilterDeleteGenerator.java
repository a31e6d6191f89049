/*
 * Deletes every row of a tabular object that matches the q filter and reports how many went.
 * service requires q, builds the object's collection query with paging turned off, and asks jdbc
 * for its statement and bind values from the request. It wraps the query in a delete over an
 * inline view and runs it on the injected connection. It then writes {"rowsDeleted": n} and
 * commits. A missing q gives a bad request, and non-tabular metadata gives
 * IllegalArgumentException.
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

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Deletes the rows of a tabular object that match a filter query.
 */
@Provides
@Named("object/action;type=delete_filter")
public class ObjectFilterDeleteGenerator implements ResourceGenerator {

	/**
	 * Connection the delete runs on and is committed through.
	 */
	private final Connection conn;
	private final JDBCResources jdbc;
	private final JDBCStatements jdbcStatements;
	private final JSONStreams json;
	private final ObjectStatements stmts;

	@Inject
	ObjectFilterDeleteGenerator(
			Connection conn, 
			JDBCResources jdbc,
			JDBCStatements jdbcStatements,
			JSONStreams json,
			ObjectStatements stmts
			) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.jdbcStatements = jdbcStatements;
		this.json = json;
		this.stmts = stmts;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Checked before the metadata type, so a request without q is a bad request even for
		// metadata that would be refused.
		final String filterQuery = request.getParameter("q");
		if(filterQuery==null){
            throw new BadRequestException(new Reason[]{Reason.reason("q", FILTER_MISSING)});
		}
		
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
			// Paging is disabled so the delete covers all matching rows rather than one page of
			// them.
			JDBCTabularGeneratorMetadata collectionQuery = stmts.collectionQuery(objectMetadata).modify()
					.pagination(PaginationMetadata.NOT_PAGINATED).build();
			
			Statement queryStmt = jdbc.queryStatement(collectionQuery, request);			
			// Taken from the same query and request as the statement so the bind values match its
			// placeholders.
			ImmutableMap<String,Object> parameters =
			        jdbc.parameters(collectionQuery,request);
			 
			// The query text becomes the target of the delete: a query Q turns into "delete
			// from(Q)", removing the rows Q selects.
			Statement stmt = queryStmt.modify().prepend("delete from(").append(")").build();
			 
			try (BindableCall call = jdbcStatements.call(conn,stmt)) {
				 // Values must be bound before execute.
				 call.bind(parameters);
				 BindableCallResults results = call.execute();
				 response.setContentType(ContentTypes.JSON.mediaType());
				 JSONWriter json = this.json.jsonWriter(response.getWriter());
				 json.startObject();
				 json.propertyName("rowsDeleted");
				 // The first entry of rowsAffected is the count for the single statement that ran.
				 json.value(results.rowsAffected()[0]);
				 json.endObject();
				 // Commit follows the JSON write; if writing fails, the delete is not committed
				 // here.
				 conn.commit();
			 }
			 catch( SQLIntegrityConstraintViolationException e ) {
				 // Constraint violations, such as rows still referenced elsewhere, get their own
				 // mapping ahead of general SQL errors.
				 throw IntegrityConstraintViolations.handle(e);
			 } catch( SQLException e ) {
				 throw ResourceGeneratorErrors.getInstance().handle(e);
			 }
		} 
		else {
				throw new IllegalArgumentException();
		}	
	}
	
	 /**
	  * Reason text for a missing q, looked up under DeleteMissingFilter in
	  * ResourceGeneratorMessages with no arguments.
	  */
	 private static final Translatable FILTER_MISSING =
			    new TranslatableMessage(ResourceGeneratorMessages.class,"DeleteMissingFilter","",new Object[0]);
	 
}
