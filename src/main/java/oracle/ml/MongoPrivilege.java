package oracle.ml;

import java.util.HashMap;
import java.util.List;

/**
 * What a login may do: action bits per schema, and on any schema.
 * Actions: 1 read, 2 insert, 4 remove, 8 update, 1024 create, 2048 drop,
 * 4096 user administration; all bits for the whole database.
 */
public class MongoPrivilege
{
  /** The schema argument that asks for a permission on every schema. */
  public static final String ANY_SCHEMA = null;

  /**
   * Bit sets are ORed together; a check passes only when every requested bit is granted.
   */
  static final long READ = 1L;
  static final long READ_WRITE = 1L | 2L | 4L | 8L | 1024L | 2048L;
  /**
   * All 64 bits set, so every action passes, including ones added later.
   */
  static final long ALL = -1L;

  final String dbname;
  final String username;
  final byte[] userid;
  /**
   * Keyed by schema (the upper-cased database name).
   */
  private final HashMap<String, Long> actions = new HashMap<>();
  private long anyActions;
  private long tstamp;

  public MongoPrivilege(String dbname, String username, byte[] userid)
  {
    this.dbname = dbname;
    this.username = username;
    this.userid = userid;
  }

  /** True when the action is allowed on every schema. */
  public synchronized boolean checkPermission(long action)
  {
    // Every requested bit must be set: asking for READ_WRITE with only READ granted gives false.
    return (anyActions & action) == action;
  }

  public synchronized boolean checkPermission(String schema, long action)
  {
    // Grants on every schema are combined with the schema's own grants. A schema with no entry
    // counts as 0.
    long granted = anyActions | actions.getOrDefault(schema, 0L);
    return (granted & action) == action;
  }

  public synchronized long getPermissionTimestamp()
  {
    return tstamp;
  }

  /**
   * Replaces the permissions by those of the roles: read, readWrite,
   * dbAdmin/dbOwner on their database; the "AnyDatabase" forms and root on all.
   */
  public synchronized void setPermissions(List<MongoRole> roles)
  {
    actions.clear();
    anyActions = 0;
    for (MongoRole r : roles)
    {
      long bits;
      // Removing the suffix maps "readWriteAnyDatabase" to "readWrite". Unknown roles grant
      // nothing.
      switch (r.role.replace("AnyDatabase", ""))
      {
      case "read":
        bits = READ;
        break;
      case "readWrite":
        bits = READ_WRITE;
        break;
      case "userAdmin":
        bits = MongoCmdUser.USER_ADMIN;
        break;
      case "dbAdmin":
      case "dbOwner":
      case "root":
        bits = ALL;
        break;
      default:
        bits = 0;
      }
      // "root" and the AnyDatabase forms grant on every schema, not on their own database.
      if (r.role.endsWith("AnyDatabase") || r.role.equals("root"))
        anyActions |= bits;
      else
        actions.merge(MongoServer.schemaFromDb(r.db), bits, (a, b) -> a | b);
    }
    // Records when the roles were last applied.
    tstamp = System.currentTimeMillis();
  }
}
