package oracle.ml;

import java.util.Map;

/**
 * Settings of the Mongo wire listener, read from the settings that the server
 * reads (keys starting with "mongo.").
 */
public class MongoConfiguration
{
  /** The setting that holds the listener's port (27017 by default, 0 picks a free one). */
  public static final String PORT = "mongo.port";

  private final int port;

  public MongoConfiguration(Map<String, String> settings)
  {
    // An absent key gives 27017. A non-numeric value makes the constructor throw
    // NumberFormatException.
    port = Integer.parseInt(settings.getOrDefault(PORT, "27017"));
  }

  public int getPort()
  {
    return port;
  }

  /** Interval (ms) after which the roles of a login are read again; 0 reads them only after a security change. */
  public long getAuthTimeout()
  {
    return 0;
  }

  public long getCacheTimeout()
  {
    return -1;
  }

  public boolean getCursorIncomplete()
  {
    return false;
  }

  public int getCursorPrefetch()
  {
    // The same 101 that an OP_QUERY asking for 0 documents gets.
    return MongoContext.DEFAULT_BATCH_SIZE;
  }

  /** -1: the listener is not behind a load balancer. */
  public int getLoadBalancedPort()
  {
    // -1 matches neither 0 nor a positive port, so MongoContext.isLoadBalanced always returns
    // false.
    return -1;
  }

  public long getStatsTimeout()
  {
    return 0;
  }

  /** Time (ms) a transaction may stay open. */
  public long getTxnTimeout()
  {
    // 60000 ms is one minute.
    return 60000;
  }

  public boolean isCacheEnabled()
  {
    return false;
  }

  /** Cursors live in this server only. */
  public boolean isCursorShared()
  {
    return false;
  }
}
