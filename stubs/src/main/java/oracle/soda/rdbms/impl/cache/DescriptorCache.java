/*
 * Stand-in for oracle.soda.rdbms.impl.cache.DescriptorCache: the collection descriptors of one schema. The
 * stand-in reads descriptors from the database every time, so the cache holds nothing.
 */
package oracle.soda.rdbms.impl.cache;

public class DescriptorCache {
}
