package oracle.schema.analysis.log;

import oracle.schema.analysis.util.PropEnv;

/**
 * Log of the analysis: messages go to standard output, errors to standard error;
 * debug messages only when analysisLogDebug=true (system property or environment).
 */
public class AnalysisLogger {
	/**
	 * Read once when the class loads; later changes have no effect.
	 */
	private static final boolean debug = PropEnv.getPropEnv("analysisLogDebug", false);
	private final String source;

	private AnalysisLogger(String source) {
		this.source = source;
	}

	public static AnalysisLogger createLogger(Class<?> cls) {
		return new AnalysisLogger(cls.getSimpleName());
	}

	public void error(String msg) {
		// The message is prefixed with the simple class name of the logger's class.
		logError(source + ": " + msg);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void log() {
		System.out.println();
	}

	public static void logNoLF(String msg) {
		System.out.print(msg);
	}

	public static void logDebug(String msg) {
		if (debug)
			System.out.println(msg);
	}

	public static void logInfo(String msg) {
		System.out.println(msg);
	}

	public static void logError(String msg) {
		// Every error line starts with "ERROR: ".
		System.err.println("ERROR: " + msg);
	}
}
