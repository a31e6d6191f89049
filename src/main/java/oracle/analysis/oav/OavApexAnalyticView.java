/*
 * Holds one analytic view as a bean with getters and setters: its name and its lists of joins,
 * classifications, hierarchies, measures and cache tuples. Jackson serializes it, and the caches
 * field is written only when it is non-null.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class OavApexAnalyticView {
	
	private String analyticViewName;
	private List<OavApexJoin> joins;
    private List<OavApexClassification> classifications;
    private List<OavApexHierarchy> hierarchies;
    private List<OavApexMeasure> measures;
    
    /**
     * Works with setCaches: caches stays null until a non-empty list is set, so the key is absent
     * from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<OavApexCacheTuple> caches;
	
	
	/**
	 * Callers must check for null, because it is returned both when no caches were set and when an
	 * empty list was set.
	 */
	public List<OavApexCacheTuple> getCaches() {
		return caches;
	}
	
	// an empty list is stored as null so it is left out of the JSON
	public void setCaches(List<OavApexCacheTuple> caches) {
		// A null argument is not accepted here, since size() is called on it.
		if ( caches.size() == 0 )
		this.caches = null; 
		else
		this.caches = caches; 
	}
	
	public List<OavApexMeasure> getMeasures() {
		return measures;
	}
	public void setMeasures(List<OavApexMeasure> measures) {
		this.measures = measures;
	}
	public List<OavApexHierarchy> getHierarchies() {
		return hierarchies;
	}
	public void setHierarchies(List<OavApexHierarchy> hierarchies) {
		this.hierarchies = hierarchies;
	}
	public String getAnalyticViewName() {
		return analyticViewName;
	}
	public void setAnalyticViewName(String analyticViewName) {
		this.analyticViewName = analyticViewName;
	}
	public List<OavApexJoin> getJoins() {
		return joins;
	}
	public void setJoins(List<OavApexJoin> joins) {
		this.joins = joins;
	}
	public List<OavApexClassification> getClassifications() {
		return classifications;
	}
	public void setClassifications(List<OavApexClassification> classifications) {
		this.classifications = classifications;
	}
	
	
	
}
