package oracle.ml;

import javax.sql.DataSource;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

/**
 * The services that all connections of a listener share.
 */
public class MongoSharedServices
{
  private final MongoConfiguration conf;
  /**
   * One of each per listener, shared by all of its connections.
   */
  private final MongoServer server = new MongoServer();
  private final MongoConnectionManager connections;
  private final MongoAccessLog accessLog = new MongoAccessLog();
  private final RateMonitor rateMonitor = new RateMonitor();
  private final MongoCluster cluster = new MongoCluster();

  public MongoSharedServices(MongoConfiguration conf, DataSource pool)
  {
    this.conf = conf;
    this.connections = new MongoConnectionManager(pool);
  }

  public MongoServer getMongoServer()
  {
    return server;
  }

  public MongoConfiguration getMongoConfiguration()
  {
    return conf;
  }

  public MongoConnectionManager getConnectionManager()
  {
    return connections;
  }

  public MongoAccessLog getAccesLog()
  {
    return accessLog;
  }

  public RateMonitor getRateMonitor()
  {
    return rateMonitor;
  }

  /** No memory monitor: the JVM's own limits apply. */
  public MongoMemoryMonitor getMemoryMonitor()
  {
    return null;
  }

  /** No descriptor cache (caching is off in the configuration). */
  public CacheOfDescriptorCaches getCacheOfDescriptorCaches()
  {
    return null;
  }

  public MongoCluster getCluster()
  {
    return cluster;
  }
}
