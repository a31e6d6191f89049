/*
 * Holds the database, collection and flags shared by the legacy collection operations, splitting a
 * full name at its first dot.
 */
package oracle.ml;

/**
 * An operation on a collection named "db.collection".
 */
public abstract class MongoOpCollection extends MongoOp
{
  private String dbName;
  private String collectionName;
  private int flags;

  public void setFullCollectionName(String name)
  {
    // Only the first dot splits: "db.a.b" gives database "db" and collection "a.b", and a name
    // without a dot leaves the collection null.
    int dot = name.indexOf('.');
    dbName = dot < 0 ? name : name.substring(0, dot);
    collectionName = dot < 0 ? null : name.substring(dot + 1);
  }

  public String getDbName()
  {
    return dbName;
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public int getFlags()
  {
    return flags;
  }

  @Override
  public void reset()
  {
    super.reset();
    dbName = null;
    collectionName = null;
    flags = 0;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    super.toString(sb);
    sb.append("  collection = ").append(dbName).append('.').append(collectionName).append("\n  flags = ").append(flags).append("\n");
  }
}
