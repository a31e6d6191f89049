package oracle.ml;

/**
 * Request timing of one connection.
 */
public class MongoStats
{
  /**
   * Wall-clock milliseconds. Each startRequest overwrites it, and getExecStartTime returns it.
   */
  private long execStartTime;

  public void startRequest()
  {
    execStartTime = System.currentTimeMillis();
  }

  public void stopRequest()
  {
  }

  /** Start of the running request (ms). */
  public long getExecStartTime()
  {
    return execStartTime;
  }
}
