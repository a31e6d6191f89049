/*
 * Pairs a hierarchy name with a level name as one entry of a cache tuple.
 * OavApexCacheTuple.contains matches an entry only when both strings are equal.
 */
package oracle.analysis.oav;

public class OavApexCacheHierLevel {
	private String hierName;
	private String levelName;
	
	public OavApexCacheHierLevel(String hierUname, String levelUname)
	{
		hierName = hierUname;
		levelName = levelUname;
	}
	
	public String getHierName() {
		return hierName;
	}
	public void setHierName(String hierName) {
		this.hierName =hierName;
	}
	public String getLevelName() {
		return levelName;
	}
	public void setLevelName(String levelName) {
		this.levelName =levelName;
	}
}
