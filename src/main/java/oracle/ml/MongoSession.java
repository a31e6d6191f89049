package oracle.ml;

import java.util.Arrays;

import oracle.json.util.ByteArray;

/**
 * A client session (lsid); two objects for the same uuid are equal.
 */
public class MongoSession
{
  private final byte[] uuid;

  /**
   * The array is kept, not copied; changing it afterwards changes equality and the hash.
   */
  public MongoSession(byte[] uuid)
  {
    this.uuid = uuid;
  }

  /**
   * The same uuid always gives the same hex key.
   */
  public String getSessionKey()
  {
    return ByteArray.rawToHex(uuid);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof MongoSession && Arrays.equals(uuid, ((MongoSession) o).uuid);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(uuid);
  }
}
