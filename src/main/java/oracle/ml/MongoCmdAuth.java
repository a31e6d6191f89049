package oracle.ml;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.json.util.ByteArray;
import oracle.ml.generic.GrantManager;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Sign-in: SASL SCRAM-SHA-256 for the users of a database (createUser), and
 * SASL PLAIN for database users, whose password the database checks. A
 * database user administers its own schema; a database administrator every
 * schema.
 */
class MongoCmdAuth extends MongoCmd
{
  static final String SCRAM = "SCRAM-SHA-256";
  static final String PLAIN = "PLAIN";
  static final BsonArray MECHANISMS = new BsonArray(List.of(new BsonString(SCRAM), new BsonString(PLAIN)));
  static final int ITERATIONS = 15000;

  private static final String[] NAMES = { null, "saslStart", "saslContinue", "authenticate", "getnonce", "logout" };
  private static final SecureRandom RANDOM = new SecureRandom();

  MongoCmdAuth(int subType)
  {
    super(subType);
  }

  MongoCmdAuth(MongoContext ctx, int subType)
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
    builder.addText((subType == 5 ? MongoMessage.HLP_LOGOUT : MongoMessage.HLP_INTERNAL).get());
  }

  @Override
  public MongoCmd copy(MongoContext ctx)
  {
    return new MongoCmdAuth(ctx, subType);
  }

  @Override
  boolean supportTxn()
  {
    return false;
  }

  /** The mechanisms of "db.user": SCRAM-SHA-256 for a user of the database, else PLAIN. */
  static BsonArray mechanisms(MongoContext ctx, String dbUser)
  {
    int dot = dbUser.indexOf('.');
    BsonArray mechs = new BsonArray();
    try
    {
      MongoSodaHandler h = dot > 0 ? ctx.getSodaManager().getHandler(dbUser.substring(0, dot)) : null;
      if (h != null && h.getConnection() != null && h.getCredential(dbUser.substring(dot + 1), SCRAM) != null)
        mechs.add(new BsonString(SCRAM));
    }
    catch (MongoSodaException e)
    {
      // no such database: no users of it
    }
    mechs.add(new BsonString(PLAIN));
    return mechs;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    BsonDocument body = response.initBody();
    switch (subType)
    {
    case 1:
      String mech = getStringValue(cmd, "mechanism", true);
      byte[] payload = payload(cmd);
      if (mech.equals(PLAIN))
        plain(dbname, payload, body);
      else if (mech.equals(SCRAM))
        scramFirst(dbname, payload, body);
      else
        throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, mech, commandName);
      break;
    case 2:
      MongoContext.Conversation conv = ctx.getConversation((int) getLongValue(cmd, "conversationId", true));
      if (conv == null || conv.isDone())
        throw buildException(MongoMessage.RR_LOGIN_FAILED, "no conversation");
      scramFinal(conv, payload(cmd), body);
      break;
    case 4:
      byte[] nonce = new byte[8];
      RANDOM.nextBytes(nonce);
      body.put("nonce", new BsonString(ByteArray.rawToLowerHex(nonce)));
      break;
    case 5:
      ctx.logout(dbname);
      break;
    default:
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
    }
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private byte[] payload(BsonDocument cmd) throws MongoSodaException
  {
    BsonValue p = cmd.get("payload");
    if (p == null)
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "payload", commandName);
    return p.isBinary() ? p.asBinary().getData() : p.asString().getValue().getBytes(StandardCharsets.UTF_8);
  }

  private MongoSodaException loginFailed(String user)
  {
    return buildException(MongoMessage.RR_LOGIN_FAILED, user);
  }

  /** PLAIN: [authzid] NUL user NUL password, checked by signing in to the database. */
  private void plain(String dbname, byte[] payload, BsonDocument body) throws MongoSodaException
  {
    String[] parts = new String(payload, StandardCharsets.UTF_8).split("\u0000", -1);
    if (parts.length != 3)
      throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "payload", commandName);
    String user = parts[1];
    boolean dba;
    try (Connection conn = ctx.getConnectionManager().getConnection(user, parts[2]))
    {
      dba = new GrantManager(conn).isDBA();
    }
    catch (SQLException e)
    {
      throw loginFailed(user);
    }
    MongoLogin login = new MongoLogin(dbname, user, null, ctx.getClientAddress());
    login.privilege = new MongoPrivilege(dbname, user, null);
    login.privilege.setPermissions(Collections.singletonList(
      dba ? new MongoRole("admin", "root") : new MongoRole(ctx.getSharedServices().getMongoServer().dbFromSchema(user), "dbOwner")));
    ctx.addLogin(login);
    body.put("conversationId", new BsonInt32(0));
    body.put("done", BsonBoolean.TRUE);
    body.put("payload", new BsonBinary(new byte[0]));
  }

  private static Map<String, String> attributes(String msg)
  {
    Map<String, String> attrs = new HashMap<>();
    for (String part : msg.split(","))
    {
      if (part.length() > 1 && part.charAt(1) == '=')
        attrs.put(part.substring(0, 1), part.substring(2));
    }
    return attrs;
  }

  /** client-first "n,,n=user,r=nonce": answers "r=nonce+ours,s=salt,i=iterations". */
  private void scramFirst(String dbname, byte[] payload, BsonDocument body) throws MongoSodaException
  {
    String msg = new String(payload, StandardCharsets.UTF_8);
    if (!msg.startsWith("n,"))
      throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "payload", commandName);
    String bare = msg.substring(msg.indexOf(',', 2) + 1);
    Map<String, String> attrs = attributes(bare);
    String user = attrs.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "=");
    String clientNonce = attrs.get("r");
    sodaHandler = mgr.getHandler(dbname);
    MongoUser mu = sodaHandler.getConnection() == null ? null : sodaHandler.getCredential(user, SCRAM);
    if (mu == null || mu.credential == null || clientNonce == null)
      throw loginFailed(user);
    String[] cred = mu.credential.split(":");
    byte[] nonce = new byte[24];
    RANDOM.nextBytes(nonce);
    String server = "r=" + clientNonce + Base64.getEncoder().encodeToString(nonce) + ",s=" + cred[1] + ",i=" + cred[0];
    MongoContext.Conversation conv = ctx.startConversation(dbname, user);
    conv.setCryptoInfo(SCRAM, clientNonce + Base64.getEncoder().encodeToString(nonce));
    conv.setUserInfo(mu.userid);
    conv.setKeyInfo(Base64.getDecoder().decode(cred[2]), Base64.getDecoder().decode(cred[3]));
    conv.setMessages(bare.getBytes(StandardCharsets.UTF_8), server.getBytes(StandardCharsets.UTF_8));
    body.put("conversationId", new BsonInt32(conv.id));
    body.put("done", BsonBoolean.FALSE);
    body.put("payload", new BsonBinary(server.getBytes(StandardCharsets.UTF_8)));
  }

  /** client-final "c=biws,r=nonce,p=proof": checks the proof, answers "v=signature" and signs in. */
  private void scramFinal(MongoContext.Conversation conv, byte[] payload, BsonDocument body) throws MongoSodaException
  {
    String msg = new String(payload, StandardCharsets.UTF_8);
    int p = msg.lastIndexOf(",p=");
    Map<String, String> attrs = attributes(msg);
    if (p < 0 || !conv.nonce.equals(attrs.get("r")))
    {
      ctx.endConversation();
      throw loginFailed(conv.username);
    }
    String auth = new String(conv.clientMsg, StandardCharsets.UTF_8) + "," + new String(conv.serverMsg, StandardCharsets.UTF_8)
      + "," + msg.substring(0, p);
    byte[] proof = Base64.getDecoder().decode(attrs.get("p"));
    byte[] signature = hmac(conv.stored_key, auth);
    byte[] clientKey = new byte[proof.length];
    for (int i = 0; i < proof.length && i < signature.length; i++)
      clientKey[i] = (byte) (proof[i] ^ signature[i]);
    if (!MessageDigest.isEqual(sha256(clientKey), conv.stored_key))
    {
      ctx.endConversation();
      throw loginFailed(conv.username);
    }
    conv.setIsDone(true);
    MongoLogin login = ctx.addLogin(new MongoLogin(conv.dbname, conv.username, conv.userid, ctx.getClientAddress()));
    ctx.loadRoles(mgr.getHandler(conv.dbname), login);
    ctx.endConversation();
    body.put("conversationId", new BsonInt32(conv.id));
    body.put("done", BsonBoolean.TRUE);
    body.put("payload", new BsonBinary(("v=" + Base64.getEncoder().encodeToString(hmac(conv.server_key, auth)))
                                       .getBytes(StandardCharsets.UTF_8)));
  }

  /** The stored credential of a password: "iterations:salt:storedKey:serverKey" (Base64). */
  static String credential(String password)
  {
    byte[] salt = new byte[28];
    RANDOM.nextBytes(salt);
    try
    {
      byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
      byte[] clientKey = hmac(salted, "Client Key");
      Base64.Encoder b64 = Base64.getEncoder();
      return ITERATIONS + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(sha256(clientKey)) + ":"
        + b64.encodeToString(hmac(salted, "Server Key"));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(byte[] key, String text)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha256(byte[] data)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
