/*
 * Stand-in for oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches: one DescriptorCache per schema.
 */
package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheOfDescriptorCaches {

    private final ConcurrentHashMap<String, DescriptorCache> caches = new ConcurrentHashMap<>();

    public DescriptorCache putIfAbsentAndGet(String schema) {
        return caches.computeIfAbsent(schema, s -> new DescriptorCache());
    }
}
