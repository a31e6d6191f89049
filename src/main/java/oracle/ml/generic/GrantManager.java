/*
 * Stores Mongo-style users, credentials and role grants in three tables of the connection's
 * current schema, and creates, checks and drops schemas as database users. Every table access goes
 * through update or query, which first call tables to create any missing table once per instance.
 * The current database name is always the connection's schema lower-cased, so user lookup and role
 * resolution follow whatever schema the connection is set to. A 16-byte random USERID ties each
 * user row to its credential and role rows.
 */
package oracle.ml.generic;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.json.util.Pair;

/**
 * The users and roles of a Mongo database, kept in tables of its schema
 * (MONGO$USERS, MONGO$CREDENTIALS, MONGO$ROLES, created on first use), and
 * the schemas themselves. A role is written "role" (a role on this database)
 * or "db.role".
 */
public class GrantManager
{
  private final Connection conn;
  /**
   * Set once tables has found or created all three tables; it is never reset for this instance.
   */
  private boolean tablesMade;

  public GrantManager(Connection conn)
  {
    this.conn = conn;
  }

  /** A user row. */
  public static class GrantUser
  {
    public String dbName;
    public String userName;
    public String createdOn;
    public String description;
    public byte[] userid;
  }

  /** The tables, in creation order. */
  private static final String[][] TABLES = {
    { "MONGO$USERS", "USERID raw(16) primary key, USERNAME varchar2(128) not null unique,"
      + " DESCRIPTION varchar2(4000), CREATED timestamp" },
    { "MONGO$CREDENTIALS", "USERID raw(16), CRED_TYPE varchar2(32), CREDENTIAL varchar2(4000),"
      + " primary key (USERID, CRED_TYPE)" },
    { "MONGO$ROLES", "USERID raw(16), DB varchar2(128), ROLE varchar2(128), primary key (USERID, DB, ROLE)" } };

  private void tables() throws SQLException
  {
    if (tablesMade)
      return;
    // Lists this schema's existing MONGO$ tables so that only absent ones are created.
    List<String> present = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(
           "select TABLE_NAME from ALL_TABLES where OWNER = ? and TABLE_NAME like 'MONGO$%'"))
    {
      ps.setString(1, conn.getSchema());
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
          present.add(rs.getString(1));
      }
    }
    try (Statement st = conn.createStatement())
    {
      // Creates missing tables in array order; tablesMade is set only after the loop, so if a
      // create fails the next call checks again.
      for (String[] t : TABLES)
      {
        if (!present.contains(t[0]))
          st.execute("create table " + quote(t[0]) + " (" + t[1] + ")");
      }
    }
    tablesMade = true;
  }

  private String dbName() throws SQLException
  {
    return conn.getSchema().toLowerCase();
  }

  private int update(String sql, Object... args) throws SQLException
  {
    // Ensures the tables exist before any statement, so the first write on a fresh schema creates
    // them; the return value is the changed-row count.
    tables();
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      return ps.executeUpdate();
    }
  }

  private List<Object[]> query(String sql, Object... args) throws SQLException
  {
    tables();
    List<Object[]> rows = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery())
      {
        // Copies each row into its own array, so the results stay usable after the result set and
        // statement close.
        int n = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          Object[] row = new Object[n];
          for (int i = 0; i < n; i++)
            row[i] = rs.getObject(i + 1);
          rows.add(row);
        }
      }
    }
    return rows;
  }

  /** Creates the user; returns its new id. */
  public byte[] createUser(String userName, String description) throws SQLException
  {
    UUID u = UUID.randomUUID();
    // Packs the UUID's high 64 bits, then its low 64 bits, big-endian into the 16 bytes USERID
    // holds; USERNAME is unique, so inserting an existing name throws SQLException.
    byte[] id = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    update("insert into \"MONGO$USERS\" (USERID, USERNAME, DESCRIPTION, CREATED) values (?, ?, ?, ?)",
           id, userName, description, new Timestamp(System.currentTimeMillis()));
    return id;
  }

  public void updateUser(byte[] userid, String description) throws SQLException
  {
    update("update \"MONGO$USERS\" set DESCRIPTION = ? where USERID = ?", description, userid);
  }

  /** Drops the user with its credentials and roles; returns its id, null when there is none. */
  public byte[] dropUser(String userName) throws SQLException
  {
    // Looks up by this connection's own db name, so the name check always passes; a missing user
    // leaves all tables untouched.
    byte[] id = findUser(dbName(), userName);
    if (id != null)
    {
      // Deletes the user's roles and credentials before the user row, so no rows keep its id.
      update("delete from \"MONGO$ROLES\" where USERID = ?", id);
      update("delete from \"MONGO$CREDENTIALS\" where USERID = ?", id);
      update("delete from \"MONGO$USERS\" where USERID = ?", id);
    }
    return id;
  }

  public void setCredential(byte[] userid, String credType, String credential) throws SQLException
  {
    // Upserts on (USERID, CRED_TYPE), replacing an existing credential of that type or inserting
    // one; the three values are bound twice because the match and insert branches use separate
    // placeholders.
    update("merge into \"MONGO$CREDENTIALS\" t using dual on (t.USERID = ? and t.CRED_TYPE = ?)"
           + " when matched then update set t.CREDENTIAL = ?"
           + " when not matched then insert (USERID, CRED_TYPE, CREDENTIAL) values (?, ?, ?)",
           userid, credType, credential, userid, credType, credential);
  }

  public void dropAllUsers() throws SQLException
  {
    update("delete from \"MONGO$ROLES\"");
    update("delete from \"MONGO$CREDENTIALS\"");
    update("delete from \"MONGO$USERS\"");
  }

  /** The credential and id of the user; both null when there is none. */
  public Pair<String, byte[]> getCredential(String userName, String credType) throws SQLException
  {
    // The left join keeps a user that has no credential of that type, giving (null, id); an
    // unknown user gives no row and so (null, null). USERNAME is unique, so at most one row
    // returns.
    List<Object[]> rows = query("select c.CREDENTIAL, u.USERID from \"MONGO$USERS\" u left join \"MONGO$CREDENTIALS\" c"
                                + " on c.USERID = u.USERID and c.CRED_TYPE = ? where u.USERNAME = ?", credType, userName);
    return rows.isEmpty() ? new Pair<>(null, null) : new Pair<>((String) rows.get(0)[0], (byte[]) rows.get(0)[1]);
  }

  /** The user; its fields are null when there is none. */
  public GrantUser getUser(byte[] userid) throws SQLException
  {
    // The object is returned even when no row matches, with every field left null.
    GrantUser u = new GrantUser();
    List<Object[]> rows = query("select USERNAME, DESCRIPTION, CREATED from \"MONGO$USERS\" where USERID = ?", userid);
    if (!rows.isEmpty())
      fill(u, rows.get(0), userid);
    return u;
  }

  private void fill(GrantUser u, Object[] row, byte[] userid) throws SQLException
  {
    u.dbName = dbName();
    u.userName = (String) row[0];
    u.description = (String) row[1];
    // The timestamp is rendered by Instant.toString in ISO-8601 UTC form; a null CREATED stays
    // null.
    u.createdOn = row[2] == null ? null : ((Timestamp) row[2]).toInstant().toString();
    u.userid = userid;
  }

  /** The id of the user of the database, null when there is none. */
  public byte[] findUser(String dbName, String userName) throws SQLException
  {
    // For schema SALES, "sales" or "Sales" match; any other name returns null without querying.
    if (!dbName.equalsIgnoreCase(dbName()))
      return null;
    List<Object[]> rows = query("select USERID from \"MONGO$USERS\" where USERNAME = ?", userName);
    return rows.isEmpty() ? null : (byte[]) rows.get(0)[0];
  }

  public List<GrantUser> listUsers() throws SQLException
  {
    List<GrantUser> users = new ArrayList<>();
    // USERID is the fourth column, so fill can take each user's id from its own row.
    for (Object[] row : query("select USERNAME, DESCRIPTION, CREATED, USERID from \"MONGO$USERS\" order by USERNAME"))
    {
      GrantUser u = new GrantUser();
      fill(u, row, (byte[]) row[3]);
      users.add(u);
    }
    return users;
  }

  /** The (database, role) pairs granted to the user. */
  public List<Pair<String, String>> getRoles(byte[] userid) throws SQLException
  {
    List<Pair<String, String>> roles = new ArrayList<>();
    for (Object[] row : query("select DB, ROLE from \"MONGO$ROLES\" where USERID = ? order by DB, ROLE", userid))
      roles.add(new Pair<>((String) row[0], (String) row[1]));
    return roles;
  }

  private String[] role(String role) throws SQLException
  {
    // Splits at the first dot: "admin.readWrite" gives {"admin", "readWrite"}, "a.b.c" gives {"a",
    // "b.c"}, and "read" gives {current db, "read"}.
    int dot = role.indexOf('.');
    return dot < 0 ? new String[] { dbName(), role } : new String[] { role.substring(0, dot), role.substring(dot + 1) };
  }

  public void grantRole(byte[] userid, String role) throws SQLException
  {
    String[] r = role(role);
    // The merge has only a not-matched branch, so granting a role already held leaves the one
    // existing row.
    update("merge into \"MONGO$ROLES\" t using dual on (t.USERID = ? and t.DB = ? and t.ROLE = ?)"
           + " when not matched then insert (USERID, DB, ROLE) values (?, ?, ?)", userid, r[0], r[1], userid, r[0], r[1]);
  }

  public void revokeRole(byte[] userid, String role) throws SQLException
  {
    String[] r = role(role);
    // Revoking a role that is not granted deletes nothing and raises no error.
    update("delete from \"MONGO$ROLES\" where USERID = ? and DB = ? and ROLE = ?", userid, r[0], r[1]);
  }

  public void grantRoles(byte[] userid, List<String> roles) throws SQLException
  {
    // One statement per role in list order; if a grant throws, earlier grants in the list are not
    // undone here.
    for (String r : roles)
      grantRole(userid, r);
  }

  public void revokeRoles(byte[] userid, List<String> roles) throws SQLException
  {
    for (String r : roles)
      revokeRole(userid, r);
  }

  public void revokeAllRoles() throws SQLException
  {
    update("delete from \"MONGO$ROLES\"");
  }

  /**
   * Creates the schema, as a user whose password nobody is told (the database is used through the
   * pool's connections); false when it existed already.
   */
  public boolean createSchema(String schema) throws SQLException
  {
    // An existing schema returns false before any create is attempted.
    if (exists(schema))
      return false;
    try (Statement st = conn.createStatement())
    {
      // The password is the first 30 of a random UUID's 32 hex digits; the quoted name is taken
      // case-sensitively as given.
      st.execute("create user " + quote(schema) + " identified by "
                 + quote(UUID.randomUUID().toString().replace("-", "").substring(0, 30)));
    }
    return true;
  }

  /** True when the schema exists. */
  public boolean exists(String schema) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement("select 1 from all_users where username = ?"))
    {
      ps.setString(1, schema);
      try (ResultSet rs = ps.executeQuery())
      {
        // The username comparison is exact, so the name must match the stored case.
        return rs.next();
      }
    }
  }

  /** Drops the schema with everything in it; false when there was none. */
  public boolean dropSchema(String schema) throws SQLException
  {
    if (!exists(schema))
      return false;
    try (Statement st = conn.createStatement())
    {
      // cascade drops the user together with every object it owns, including its MONGO$ tables.
      st.execute("drop user " + quote(schema) + " cascade");
    }
    return true;
  }

  /** True when the connected user administers the database. */
  public boolean isDBA() throws SQLException
  {
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("select count(*) from SESSION_ROLES where ROLE = 'DBA'"))
    {
      // True only when DBA is among the roles enabled in the current session.
      return rs.next() && rs.getInt(1) > 0;
    }
  }

  private static String quote(String name)
  {
    // Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
    return '"' + name.replace("\"", "\"\"") + '"';
  }
}
