/*
 * Reads a setting from a JVM system property, falling back to the environment variable of the same
 * name; in the typed overloads an absent or empty value yields the default.
 */
package oracle.schema.analysis.util;

public class PropEnv {
	public static String getPropEnv(String string, String defaultValue) { 
		String val = System.getProperty(string);
		if (val == null) val = System.getenv(string);
		return (val == null || val.isEmpty()) ? defaultValue : val; 
	}
	
	public static int getPropEnv(String string, int defaultValue) { 
		String val = System.getProperty(string);
		if (val == null) val = System.getenv(string);
		// A non-numeric value throws NumberFormatException.
		return (val == null || val.isEmpty()) ? defaultValue : Integer.valueOf(val); 
	}
	
	public static Double getPropEnv(String string, double defaultValue) { 
		String val = System.getProperty(string);
		if (val == null) val = System.getenv(string);
		return (val == null || val.isEmpty()) ? defaultValue : Double.valueOf(val); 
	}
	
	public static Boolean getPropEnv(String string, boolean defaultValue) { 
		String val = System.getProperty(string);
		if (val == null) val = System.getenv(string);
		// Boolean.valueOf gives true only for "true", ignoring case.
		return (val == null || val.isEmpty()) ? defaultValue : Boolean.valueOf(val); 
	}
	
	public static String getPropEnv(String string) { 
		String val = System.getProperty(string);
		if (val == null) val = System.getenv(string);
		// Returns null or an empty string unchanged.
		return val; 
	}
	
	/**
	 * Sets only a system property, which later reads prefer over the environment.
	 */
	public static void setPropEnv(String key, String value) {
		System.setProperty(key, value);		
	}
}
