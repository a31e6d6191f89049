/*
 * Streams a request body into a tabular database object as a batch load. service accepts only
 * tabular metadata. It starts a load for the object's name and passes it every request parameter
 * and a column alias map built from the object's columns. It then pipes the request input stream
 * into the loader, which writes plain-text output to the response. Metadata of any other type is
 * rejected with IllegalArgumentException before anything is read or written.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.batch.BatchLoad;
import oracle.dbtools.common.jdbc.batch.BatchLoading;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

@Provides
@Named("object/action;type=batch")
public class ObjectBatchLoadGenerator implements ResourceGenerator {

	/**
	 * Injected factory that creates a load builder per object name.
	 */
	private final BatchLoading batchLoad;

	@Inject
	ObjectBatchLoadGenerator(BatchLoading batchLoad) {
		this.batchLoad = batchLoad;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
			String objectName = objectMetadata.objectName();
			BatchLoad.Builder batch = batchLoad.batchLoad(objectName);
			Map<String, String> parameters = parameters(request);
			batch.parameters(parameters);
			Map<String, String> columnAliases = columnsAliases(objectMetadata);
			batch.columnAliases(columnAliases);
			// Set before the response output stream is obtained, since the loader writes its
			// report straight to it.
			response.setContentType("text/plain");
			batch.build().load(request.getInputStream(), response.getOutputStream());
		} else {
			throw new IllegalArgumentException();
		}
	}

	private Map<String, String> columnsAliases(JDBCTabularGeneratorMetadata objectMetadata) {
		// Builds the alias map from every column of the object using the ALIASING2NAME mode.
		return AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.ALIASING2NAME,
				objectMetadata.columns());
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> parameters(HttpServletRequest request) {
		// A parameter repeated in the query string keeps only the value getParameter returns, the
		// first one, so each name maps to exactly one value.
		ImmutableMap.Builder<String, String> parameters = Immutables.maps().builder();
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			String value = request.getParameter(name);
			parameters.add(name, value);

		}
		return parameters.build();
	}

}
