package oracle.ml;

/**
 * This is the lightweight class used to identify a client session. This
 * is used to handle authentication from the driver to ensure that the
 * request is valid.
 * 
 */
public class MongoLogin
{
  public final String       dbname;           // The database
  public final String       username;         // The username
  public final byte[]       userid;           // The user id bytes
  public final String       clientAddress;    // The IP address of the client
  public final long         tstamp;           // Time the session was created

  /**
   * The security context for the login. If this is a special login
   * with no associated context, then the security context cannot be
   * determined.
   */
  MongoPrivilege     privilege = null;

  public MongoLogin(String dbname, String username, byte[] userid, String clientAddress)
  {
    this.dbname      = dbname;
    this.username    = username;
    this.userid      = userid;
    this.clientAddress = clientAddress;
    this.tstamp      = System.currentTimeMillis();
  }

  // Equality
  @Override
  public int hashCode()
  {
    // Only dbname and username count, matching equals. userid, address and tstamp are ignored, and
    // both names must be non-null.
    return dbname.hashCode() ^ username.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof MongoLogin)) return false;

    MongoLogin x = (MongoLogin) obj;
    return (dbname.equals(x.dbname) && username.equals(x.username));
  }

  /**
   * Initialize the privilege context for the login and attach the
   * permissions from the server to it.
   * @param svr The server that creates the privilege context.
   */
  MongoPrivilege attachPrivilege(MongoServer svr)
  {
    // Without a server or a userid, the existing privilege, possibly null, is returned unchanged.
    if (svr != null && userid != null)
    {
      if (privilege == null)
        privilege = new MongoPrivilege(dbname, username, userid);
      // Attach the permissions table to the current privilege context
      privilege = svr.createPrivilege(privilege);
    }

    return privilege;    
  }

  long getPermissionTimestamp()
  {
    // 0 when no privilege context is attached.
    if (privilege == null)
      return 0L;

    return privilege.getPermissionTimestamp();
  }

  boolean checkPermission(String schema, long action)
  {
    if (privilege == null)
      return false;
    // Reference comparison, so only the ANY_SCHEMA constant itself selects the schema-wide check,
    // not an equal string.
    if (schema == MongoPrivilege.ANY_SCHEMA)
      return privilege.checkPermission(action);
    return privilege.checkPermission(schema, action);
  }

  /**
   * Get the privilege context for the login
   */
  public MongoPrivilege getPrivilege()
  {
    return privilege;
  }
}
