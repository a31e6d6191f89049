/*
 * Compares cache tuples by content. contains checks for one hierarchy/level pair, and equals uses
 * contains on every pair, so the order of pairs does not matter. existsInList scans a list with
 * that equals.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
A cache tuple is a named collection of hierarchy/level pairs.
*/
public class OavApexCacheTuple {
	private List<OavApexCacheHierLevel> cacheTuple;
	private String tupleName;

	public List<OavApexCacheHierLevel> getCacheTuple() {
		return cacheTuple;
	}
	/**
	 * The name and the pair list are set together in one call.
	 */
	public void setCacheTuple(String name, List<OavApexCacheHierLevel> cacheTuple) {
		this.cacheTuple = cacheTuple;
		this.tupleName=name;

	}

	public String getTupleName() {
		return tupleName;
	}
	public void setTupleName(String tupleName) {
		this.tupleName = tupleName;
	}
	
	/**
	 * A tuple with no list yet contains nothing, so the result is false rather than an exception.
	 */
	public boolean contains(String hierUname, String levelUname)
	{
		if (this.cacheTuple == null) return(false);
		for (OavApexCacheHierLevel ocht : cacheTuple)
		{
			if (ocht.getHierName().equals(hierUname) && ocht.getLevelName().equals(levelUname))
            return(true);
		}
		return(false);
	}
	
	// same size and every hierarchy/level pair of this tuple is in the other one
	public boolean equals(OavApexCacheTuple ocht)
	{
		if (this.cacheTuple.size() != ocht.getCacheTuple().size()) return false;
		
		for (OavApexCacheHierLevel currCacheTuple : this.cacheTuple)
		{
			if (ocht.contains(currCacheTuple.getHierName(),currCacheTuple.getLevelName()) == false) return false;
		}
		return true;
	}
	
	public boolean existsInList(ArrayList<OavApexCacheTuple> currCacheTupleList)
	{
		for (OavApexCacheTuple currTuple: currCacheTupleList)
		{
			// The argument's static type is OavApexCacheTuple, so the content-based overload above
			// is called, not Object.equals.
			if (currTuple.equals(this)) return true;
		}
		return(false);
	}
}
