package oracle.ml;

/**
 * A user of a database with its credential.
 */
public class MongoUser
{
  /** The credential types; the first one is stored for every user. */
  static final String[] CRED_TYPES = { "SCRAM-SHA-256" };

  /**
   * Name, database and id are fixed at construction. Credential, description and creation time
   * come later through the setters.
   */
  final String dbname;
  final String username;
  public final byte[] userid;
  String credential;
  String description;
  long createdOn;

  public MongoUser(String dbname, String username, byte[] userid)
  {
    this.dbname = dbname;
    this.username = username;
    this.userid = userid;
  }

  public void setCredential(String credential)
  {
    this.credential = credential;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setCreatedOn(long createdOn)
  {
    this.createdOn = createdOn;
  }
}
