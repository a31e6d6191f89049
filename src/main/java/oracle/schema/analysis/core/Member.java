/*
 * A named tree node owning a mutable list of child members that tree code edits directly.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.List;

public class Member {

    private String name;
    /**
     * Set here and never replaced, so getMember never returns null.
     */
    private List<Member> memberList = new ArrayList<>();

    public void setName(String name) {
		this.name = name;
	}

	public List<Member> getMember() {
        return memberList;
    }

    public String getName() {
        return name;
    }
    
    /**
     * This overloads rather than overrides equals(Object). It compares names and treats two null
     * names as equal, but collections and hashing still use identity.
     */
    public boolean equals(Member m){
    	if ( m == null ){
    		return false;
    	}
    	
    	if (name == null || m.name == null){
    		if ( name == null && m.name == null ) return true;
    		return false;
    	}    	
    	return name.equals(m.name);
    }

}
