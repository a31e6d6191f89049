/*
 * Answers rolesInfo from a fixed list of built-in roles instead of stored role data, filtering by
 * name when one is given.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * rolesInfo: the built-in roles that MongoPrivilege knows.
 */
class MongoCmdRole extends MongoCmd
{
  /**
   * The order here is the order of the roles in the reply.
   */
  static final String[] BUILTIN = { "read", "readWrite", "dbAdmin", "dbOwner", "userAdmin", "readAnyDatabase",
                                    "readWriteAnyDatabase", "root" };

  MongoCmdRole(int subType)
  {
    super(subType);
  }

  MongoCmdRole(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return "rolesInfo";
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(MongoMessage.HLP_NO_DOCUMENTATION.get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdRole(ctx, subType);
  }

  /** rolesInfo: 1 for all roles of the database, a role name, or {role, db}. */
  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    BsonValue which = cmd.get(commandName);
    // A string selects that role and a document selects its role field; its db field is not read.
    // Any other value, such as 1, leaves only null and lists every role. A name not in BUILTIN
    // yields an empty roles array.
    String only = which.isString() ? which.asString().getValue()
      : which.isDocument() ? getStringValue(which.asDocument(), "role", true) : null;
    BsonArray roles = new BsonArray();
    for (String r : BUILTIN)
    {
      if (only != null && !only.equals(r))
        continue;
      // Roles ending in AnyDatabase, and root, are reported under admin; the rest are reported
      // under the requesting database. For example, "readAnyDatabase" asked from database "shop"
      // gets db "admin".
      boolean any = r.endsWith("AnyDatabase") || r.equals("root");
      roles.add(new BsonDocument("role", new BsonString(r))
                .append("db", new BsonString(any ? "admin" : dbname))
                .append("isBuiltin", BsonBoolean.TRUE)
                .append("roles", new BsonArray())
                .append("inheritedRoles", new BsonArray()));
    }
    BsonDocument body = response.initBody();
    body.put("roles", roles);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
