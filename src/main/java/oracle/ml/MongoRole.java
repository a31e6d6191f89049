package oracle.ml;

/**
 * A role granted to a user on a database.
 */
public class MongoRole
{
  /**
   * The database name as given; schemaFromDb turns it into a schema where needed.
   */
  final String db;
  final String role;

  public MongoRole(String db, String role)
  {
    this.db = db;
    this.role = role;
  }
}
