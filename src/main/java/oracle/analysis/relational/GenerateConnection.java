package oracle.analysis.relational;

import oracle.schema.analysis.log.AnalysisLogger;

/** Adds one connection to the pool of a SchemaBrowseData, on its own thread. */
public class GenerateConnection extends Thread {
	private final SchemaBrowseData data;

	public GenerateConnection(SchemaBrowseData data) {
		this.data = data;
		setName("GenerateConnection");
	}

	@Override
	public void run() {
		try {
			data.generateAndAddConnectionToPool();
		} catch (Exception e) {
			AnalysisLogger.log("GenerateConnection: " + e.getMessage());
		}
	}
}
