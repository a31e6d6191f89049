/*
 * Looks up a named privilege in the ORDS metadata tables over an injected JDBC connection and
 * turns it into an authorization constraint. The constructor keeps the connection only when one is
 * supplied and it matches the Oracle connection type, so privilege() returns null whenever there
 * is no usable connection. One query returns the privilege name plus a cursor column of its role
 * names. The roles are read from that nested result set, placed into a Privilege annotation built
 * by the injected Annotations factory, and wrapped with an empty list of authentication
 * challenges.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Resolve privileges referenced by name.
 * 
 */
@Provides
public class JDBCPrivilegeConstraints {

  private final Annotations annotations;
  /**
   * Either null or a connection that matched ConnectionType.ORACLE at construction; privilege()
   * checks it for null before running any SQL.
   */
  private final Connection conn;

  /**
   * For each matching privilege row, the cursor() expression yields a nested result set of role
   * names joined through the privilege-role link table; the single bind parameter is the privilege
   * name.
   */
  private static final String STMT =
    "select p.name, cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr where pr.privilege_id = p.id and r.id = pr.role_id) roles from ords_metadata.user_ords_privileges p where p.name = ?";

  @Inject
  JDBCPrivilegeConstraints(@Optional @Named("ords") Connection conn, Annotations annotations) {
    this.conn = conn != null && ConnectionType.ORACLE.matches(conn) ? conn : null;
    this.annotations = annotations;
  }

  public AuthorizationConstraint privilege(String name) {
    if (conn == null) {
      return null;
    }
    try (
      PreparedStatement ps = conn.prepareStatement(STMT)
    ) {
      ps.setString(1, name);
      try (
        ResultSet rs = ps.executeQuery()
      ) {
        // Only the first row is read; when no privilege has the given name the method falls
        // through and returns null.
        if (rs.next()) {
          String privilegeName = rs.getString("name");
          List<String> roles = new ArrayList<>();
          // Get the 'roles' column as a nested ResultSet.
          try (
            ResultSet privilegeRoles = (ResultSet) rs.getObject("roles")
          ) {
            // A null cursor or null role names are skipped, so a privilege with no roles still
            // yields a constraint, with an empty roles array.
            if (privilegeRoles != null) {
              while (privilegeRoles.next()) {
                String roleName = privilegeRoles.getString("name");
                if (roleName != null) {
                  roles.add(roleName);
                }
              }
            }
          }
          Privilege privilege = annotations.create(Privilege.class)
            .property("name", privilegeName)
            .property("roles", roles.toArray(new String[roles.size()]))
            .build();
          return new AnnotationPrivilegeConstraint(privilege, new AuthenticationChallenge[0]);
        }
      } 
    } catch (SQLException e) {
      // Syntax errors on non-Oracle connections are not treated as failures.
      if (e instanceof SQLSyntaxErrorException && !ConnectionType.ORACLE.matches(conn)) {
        return null;
      }
      // Any other SQL failure is converted by JDBCServletResponseExceptions.handle and thrown to
      // the caller.
      throw JDBCServletResponseExceptions.handle(e);
    }
    return null;
  }
}
