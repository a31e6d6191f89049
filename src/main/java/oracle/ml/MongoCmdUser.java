/*
 * Runs the user-administration commands through the database's soda handler: creating, updating,
 * dropping and listing users and granting or revoking their roles. executeCmd first obtains the
 * handler, passing true only for createUser. It then requires the read bit for usersInfo and the
 * user-administration bit for every other command. Roles reach the handler as "db.role" strings
 * built by roles(), and passwords are stored as a SCRAM credential from MongoCmdAuth.credential.
 * Every command except usersInfo marks a security operation on the context once it completes.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;


import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * User management: the users of a database, their SCRAM-SHA-256 credential
 * and their roles (GrantManager through the database's handler).
 */
class MongoCmdUser extends MongoCmd
{
  /**
   * The user-administration action bit of MongoPrivilege; the userAdmin role grants it.
   */
  static final long USER_ADMIN = 4096L;

  /**
   * Indexed by subType; revokeRolesFromUser (7) is the switch's default case.
   */
  private static final String[] NAMES = {
    null, "createUser", "updateUser", "dropUser", "dropAllUsersFromDatabase", "usersInfo", "grantRolesToUser",
    "revokeRolesFromUser"
  };

  private static final MongoMessage[] HELP = {
    null, MongoMessage.HLP_CREATEUSER, MongoMessage.HLP_UPDATEUSER, MongoMessage.HLP_DROPUSER,
    MongoMessage.HLP_DROPALLUSERS, MongoMessage.HLP_USERSINFO, MongoMessage.HLP_GRANTROLES, MongoMessage.HLP_REVOKEROLES
  };

  MongoCmdUser(int subType)
  {
    super(subType);
  }

  MongoCmdUser(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType)
  {
    return NAMES[subType];
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder builder)
  {
    builder.addText(HELP[subType].get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdUser(ctx, subType);
  }

  @Override
  boolean supportTxn()
  {
    return false;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    handler(dbname, subType == 1);
    // null is the value of MongoPrivilege.ANY_SCHEMA, so the permission is asked for on every
    // schema rather than one.
    checkPermission(null, subType == 5 ? MongoPrivilege.READ : USER_ADMIN);
    BsonDocument body = response.initBody();
    // dropAllUsersFromDatabase and usersInfo take no user name; all others require the command
    // field to be a string.
    String name = subType == 4 || subType == 5 ? null : getStringValue(cmd, commandName, true);
    byte[] userid;
    switch (subType)
    {
    case 1:
      // An existing user is rejected before pwd is read, so a duplicate fails even when pwd is
      // missing.
      if (sodaHandler.findUser(dbname, name) != null)
        throw buildException(MongoMessage.RR_USER_EXISTS, name);
      String pwd = getStringValue(cmd, "pwd", true);
      // Order matters: the user must exist before a credential or roles can be attached to its id.
      // roles() requires the roles array for createUser.
      userid = sodaHandler.createUser(name, description(cmd));
      sodaHandler.setCredential(userid, MongoCmdAuth.SCRAM, MongoCmdAuth.credential(pwd));
      sodaHandler.grantRoles(userid, roles(cmd, dbname));
      break;
    case 2:
      userid = user(dbname, name);
      // updateUser changes only the parts present in the command, and each one is applied
      // separately.
      if (cmd.containsKey("pwd"))
        sodaHandler.setCredential(userid, MongoCmdAuth.SCRAM, MongoCmdAuth.credential(getStringValue(cmd, "pwd", true)));
      if (cmd.containsKey("customData"))
        sodaHandler.updateUser(userid, description(cmd));
      if (cmd.containsKey("roles"))
      {
        // Roles are replaced, not merged: all current roles are revoked as "db.role" strings
        // before the new ones are granted, so roles: [] leaves the user with none.
        List<String> old = new ArrayList<>();
        for (MongoRole r : sodaHandler.getRoles(userid))
          old.add(r.db + "." + r.role);
        sodaHandler.revokeRoles(userid, old);
        sodaHandler.grantRoles(userid, roles(cmd, dbname));
      }
      break;
    case 3:
      // dropUser takes only the name, and a null result means no such user.
      if (sodaHandler.dropUser(name) == null)
        throw buildException(MongoMessage.RR_USER_NOT_FOUND, name);
      break;
    case 4:
      // The count is read before dropping so that n reports how many users were removed.
      int n = sodaHandler.listUsers().size();
      sodaHandler.dropAllUsers();
      body.put("n", new BsonInt32(n));
      break;
    case 5:
      body.put("users", usersInfo(dbname, cmd.get(commandName)));
      break;
    case 6:
      sodaHandler.grantRoles(user(dbname, name), roles(cmd, dbname));
      break;
    default:
      sodaHandler.revokeRoles(user(dbname, name), roles(cmd, dbname));
    }
    if (subType != 5)
      ctx.markSecurityOp();
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private byte[] user(String dbname, String name) throws MongoSodaException
  {
    // Shared lookup for updateUser, grantRolesToUser and revokeRolesFromUser; an unknown name
    // fails with user-not-found.
    byte[] userid = sodaHandler.findUser(dbname, name);
    if (userid == null)
      throw buildException(MongoMessage.RR_USER_NOT_FOUND, name);
    return userid;
  }

  private String description(BsonDocument cmd) throws MongoSodaException
  {
    // customData is optional and, when given, must be a document; it is stored as JSON text in the
    // user's description, and null when absent.
    BsonDocument custom = getDocumentField(cmd, "customData", false, true);
    return custom == null ? null : custom.toJson();
  }

  /** roles: ["role" (on this database) or {role, db}] as "db.role". */
  private List<String> roles(BsonDocument cmd, String dbname) throws MongoSodaException
  {
    List<String> roles = new ArrayList<>();
    // Required except for updateUser, where an absent field gives an empty list. In database
    // sales, ["read", {role: "readWrite", db: "hr"}] becomes ["sales.read", "hr.readWrite"]. Any
    // other element type fails as an invalid type.
    BsonArray arr = getArrayField(cmd, "roles", subType != 2, true);
    for (BsonValue r : arr == null ? new BsonArray() : arr)
    {
      if (r.isString())
        roles.add(dbname + "." + r.asString().getValue());
      else if (r.isDocument())
        roles.add(getStringValue(r.asDocument(), "db", true) + "." + getStringValue(r.asDocument(), "role", true));
      else
        throw buildException(MongoMessage.RR_INVALID_TYPE, "roles", commandName);
    }
    return roles;
  }

  /** usersInfo: 1 for all users, a name, {user, db}, or an array of those. */
  private BsonArray usersInfo(String dbname, BsonValue which) throws MongoSodaException
  {
    // Matching is by user name only; a {user, db} form ignores its db. A value that is not a
    // string, document or array, such as 1, leaves names empty and lists every user.
    List<String> names = new ArrayList<>();
    if (which.isString())
      names.add(which.asString().getValue());
    else if (which.isDocument())
      names.add(which.asDocument().getString("user").getValue());
    else if (which.isArray())
    {
      for (BsonValue v : which.asArray())
        names.add(v.isString() ? v.asString().getValue() : v.asDocument().getString("user").getValue());
    }
    BsonArray users = new BsonArray();
    for (MongoUser u : sodaHandler.listUsers())
    {
      if (!names.isEmpty() && !names.contains(u.username))
        continue;
      BsonArray roles = new BsonArray();
      for (MongoRole r : sodaHandler.getRoles(u.userid))
        roles.add(new BsonDocument("role", new BsonString(r.role)).append("db", new BsonString(r.db)));
      // Every entry reports the requested database, an _id of "db.user", the id as a standard UUID
      // binary and SCRAM as its only mechanism.
      users.add(new BsonDocument("_id", new BsonString(dbname + "." + u.username))
                .append("userId", new BsonBinary(BsonBinarySubType.UUID_STANDARD, u.userid))
                .append("user", new BsonString(u.username))
                .append("db", new BsonString(dbname))
                .append("roles", roles)
                .append("mechanisms", new BsonArray(List.of(new BsonString(MongoCmdAuth.SCRAM)))));
    }
    return users;
  }
}
