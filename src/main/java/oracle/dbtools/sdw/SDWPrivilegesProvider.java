/*
 * Registers the two SDW privileges, user and admin, in one privilege set and answers lookups by
 * name from it.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class SDWPrivilegesProvider implements HasPrivileges {

	private final PrivilegeSet privilegeSet;

	static final String SDW_USER="oracle.dbtools.sdw.user";
	static final String SDW_ADMIN="oracle.dbtools.sdw.admin";
	
	@Inject
	SDWPrivilegesProvider(PrivilegeSets privilegeSets) {
		// Built once at injection, each privilege name paired with one label string.
		this.privilegeSet =
				privilegeSets.builder()
				.add(SDW_USER, new String[]{"SQL Developer"})
				.add(SDW_ADMIN, new String[]{"SQL Administrator"})
				.build();
	}

	@Override
	public Privilege privilege(String name) {
		return privilegeSet.privilege(name);
	}
}
