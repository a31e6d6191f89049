/*
 * Holds analysis settings read from system properties or environment variables through PropEnv
 * when the class loads. The first static block fills a keyed map that the typed getters read, with
 * the PLSQL sub-switches defaulting to usePLSQL. The second block sets the public boolean fields
 * from the same keys. reGetUsePLSQL and avoidPLSQLPackage refresh only those fields, so the map
 * keeps its load-time values.
 */
package oracle.schema.analysis.util;

import java.util.HashMap;

public class GlobalEnv {
	private static HashMap<String,Object> globalEnv = new HashMap<String,Object>();
	static
	{
		globalEnv.put("usePLSQL", PropEnv.getPropEnv("usePLSQL", true));
		// The debug switch is forced off whenever usePLSQL is off; getBoolean already works here
		// because the map was created by the field initializer above.
		globalEnv.put("usePLSQLDEBUG", PropEnv.getPropEnv("usePLSQLDEBUG", false) && getBoolean("usePLSQL"));
		globalEnv.put("usePLSQL4O2M", PropEnv.getPropEnv("usePLSQL4O2M", getBoolean("usePLSQL")));
		globalEnv.put("usePLSQL4O2MDEBUG", PropEnv.getPropEnv("usePLSQL4O2MDEBUG", getBoolean("usePLSQLDEBUG")));
		globalEnv.put("usePLSQL4FKPK", PropEnv.getPropEnv("usePLSQL4FKPK", getBoolean("usePLSQL")));
		globalEnv.put("usePLSQL4FKPKDEBUG", PropEnv.getPropEnv("usePLSQL4FKPKDEBUG", getBoolean("usePLSQLDEBUG")));
		globalEnv.put("generateExceptioninCalculateRelationships", PropEnv.getPropEnv("generateExceptioninCalculateRelationships", false));
		globalEnv.put("generateExceptioninCalculateJoins", PropEnv.getPropEnv("generateExceptioninCalculateJoins", false));
		globalEnv.put("fallBackToJava", PropEnv.getPropEnv("fallBackToJava", false));
		// A null default selects the String overload, so sampleType stays null unless it is set.
		globalEnv.put("sampleType", PropEnv.getPropEnv("sampleType", null));
		globalEnv.put("sampleSize", PropEnv.getPropEnv("sampleSize", 100000));
		globalEnv.put("sampleSeed", PropEnv.getPropEnv("sampleSeed", -1));
		globalEnv.put("preferNames", PropEnv.getPropEnv("preferNames", true));
	}
	
	public static synchronized boolean getBoolean(String key) {
		Boolean res = (Boolean) globalEnv.get(key);
		return res == null ? false : res.booleanValue();
	}

	/**
	 * Returns -1 for an absent key, which is also the sampleSeed default; a stored value of
	 * another type throws ClassCastException.
	 */
	public static synchronized int getInteger(String key) {
		Integer res = (Integer) globalEnv.get(key);
		return res == null ? -1 : res.intValue();
	}
	
	public static synchronized String getString(String key) {
		String res = (String) globalEnv.get(key);
		return res;
	}

	private static boolean useGlossary = false;
	/**
	 * Initializers run in textual order, so useGlossary is still false here and the literal branch
	 * is taken.
	 */
	private static String useGlossaryType = useGlossary ? PropEnv.getPropEnv("useGlossaryType", "") : "useGlossaryTypeNone";
	public static boolean usePLSQL = false;
	public static boolean usePLSQLDEBUG = false;
	public static boolean usePLSQL4O2M = false;
	public static boolean usePLSQL4O2MDEBUG = false;
	public static boolean usePLSQL4FKPK = false;
	public static boolean usePLSQL4FKPKDEBUG = false;

	static
	{
		// The type holds that non-empty literal, so this sets useGlossary to true.
		useGlossary = !(useGlossaryType == null || useGlossaryType.isEmpty()); 
		usePLSQL = PropEnv.getPropEnv("usePLSQL", true);
		usePLSQLDEBUG = PropEnv.getPropEnv("usePLSQLDEBUG", false) && getUsePLSQL();
		usePLSQL4O2M = PropEnv.getPropEnv("usePLSQL4O2M", getUsePLSQL());
		usePLSQL4O2MDEBUG = PropEnv.getPropEnv("usePLSQL4O2MDEBUG", usePLSQLDEBUG);
		usePLSQL4FKPK = PropEnv.getPropEnv("usePLSQL4FKPK", getUsePLSQL());
		usePLSQL4FKPKDEBUG = PropEnv.getPropEnv("usePLSQL4FKPKDEBUG", usePLSQLDEBUG);
	}
	
	public static boolean isUseGlossary() {
		return useGlossary;
	}

	public static String getUseGlossaryType() {
		return useGlossaryType;
	}

	public static boolean getUsePLSQL() {
		return usePLSQL;
	}
	
	/**
	 * Rereads the PLSQL switches into the public fields, with the same cascade as the static
	 * block; the map entries are left unchanged.
	 */
	public static void reGetUsePLSQL() {
		usePLSQL = PropEnv.getPropEnv("usePLSQL", true);
		usePLSQLDEBUG = PropEnv.getPropEnv("usePLSQLDEBUG", false) && getUsePLSQL();
		usePLSQL4O2M = PropEnv.getPropEnv("usePLSQL4O2M", getUsePLSQL());
		usePLSQL4O2MDEBUG = PropEnv.getPropEnv("usePLSQL4O2MDEBUG", usePLSQLDEBUG);
		usePLSQL4FKPK = PropEnv.getPropEnv("usePLSQL4FKPK", getUsePLSQL());
		usePLSQL4FKPKDEBUG = PropEnv.getPropEnv("usePLSQL4FKPKDEBUG", usePLSQLDEBUG);
	}
	
	public static void avoidPLSQLPackage() {
		if (getBoolean("fallBackToJava")) {
			// set usePLSQL = false;
			System.out.println("avoidPLSQLPackage:==>> fallback to JAVA analysis mode");
			// Setting a system property takes effect because PropEnv checks properties before
			// environment variables.
			PropEnv.setPropEnv("usePLSQL", "false");
			reGetUsePLSQL();
		}
	}

	public static String string() {
		return globalEnv.toString();
	}

}
