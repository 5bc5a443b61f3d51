package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All state is static, so every caller shares one cache and one id sequence.
 */
public class CachedQueryFilterService {

    /** Thread-safe atomic id generator. */
    private static final AtomicLong FILTER_SEQUENCE_ID_GENERATOR = new AtomicLong(1);

    /** Thread-safe map where cached query filters are stored. */
    private static final Map<Long, CachedQueryFilter> FILTER_CACHE = new ConcurrentHashMap<>();

    /** Default value of keep alive time for cached query filter - 30 minutes. */
    private static final long DEFAULT_KEEP_ALIVE_MS = 1000*60*30;

    /** Frequency of cleanup - 10 minutes. */
    private static final long CLEANUP_INTERVAL_MS = 1000*60*10;

    /** Time of last cleanup. */
    private static Long lastCleanupTimeMs = null;

    /**
     * Method for getting a cached query filter and removing it from map.
     *
     * @param filterId cached query filter id.
     * @return instance of cached query filter.
     */
    public static CachedQueryFilter getAndRemoveCachedFilter(long filterId) {
        // Retrieval is one-shot because removing the entry means a repeat, unknown or evicted id
        // yields null.
        return cloneFilter(FILTER_CACHE.remove(filterId));
    }

    /**
     * Method for creating and saving cached filter instance into thread-safe sequence generator map.<br/>
     * Runs cleanup every 10 minutes and updates filter with id, created time and keep alive time, and
     * puts it into thread-safe map for later retrieval from cache. As it puts cloned instance of filter, it returns
     * filter object with post-creation fields.
     *
     * @param filter cached query filter.
     * @return created cached filter.
     */
    public static CachedQueryFilter createCachedFilter(CachedQueryFilter filter) {
        // Cleanup runs before validation, so even a rejected request can evict expired filters.
        runCleanup();

        // An empty filter string is accepted, and only a null filter or null string is rejected.
        if(filter == null || filter.getFilterString() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        // The id is taken before the keepAlive check, so a negative keepAlive uses up an id that
        // is never cached.
        filter.setId(FILTER_SEQUENCE_ID_GENERATOR.getAndIncrement());
        filter.setCreated(System.currentTimeMillis());

        // A keepAlive of 0 is accepted, and the filter is then evicted by the next cleanup pass.
        if(filter.getKeepAlive() == null) {
            filter.setKeepAlive(DEFAULT_KEEP_ALIVE_MS);
        } else if(filter.getKeepAlive() < 0) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_KEEP_ALIVE);
        }
        // A copy is stored, so later changes to the returned object do not reach the cached entry.
        FILTER_CACHE.put(filter.getId(), cloneFilter(filter));
        return filter;
    }

    /**
     * Method for performing cleanup of cached filter by checking time of last cleanup.
     */
    private static void runCleanup() {
        long currentTimeMs = System.currentTimeMillis();
        // A pass runs on the first call, then only once more than 10 minutes have elapsed. For
        // example, after a pass at 0 the next needs a call after 600000 ms.
        if(lastCleanupTimeMs == null || lastCleanupTimeMs < currentTimeMs - CLEANUP_INTERVAL_MS) {
            // The ConcurrentHashMap iterator supports remove() and does not fail on concurrent
            // puts.
            Iterator<Map.Entry<Long, CachedQueryFilter>> iterator = FILTER_CACHE.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<Long, CachedQueryFilter> entry = iterator.next();
                // An entry with created 1000 and keepAlive 1800000 expires for any pass at 1801001
                // or later.
                CachedQueryFilter filter = entry.getValue();
                // Removing expired filters from cache.
                if(filter.getKeepAlive() < currentTimeMs - filter.getCreated())
                    iterator.remove();
            }
            lastCleanupTimeMs = currentTimeMs;
        }
    }

    /**
     * Method for creating and returning cloned instance of cached query filter object.
     *
     * @param filter instance of cached query filter.
     * @return cloned cached query filter instance.
     */
    private static CachedQueryFilter cloneFilter(CachedQueryFilter filter) {
        // A null input gives a null result, which keeps getAndRemoveCachedFilter null for missing
        // ids.
        CachedQueryFilter clone = null;
        if(filter != null) {
            clone = new CachedQueryFilter();
            clone.setId(filter.getId());
            clone.setFilterString(filter.getFilterString());
            clone.setKeepAlive(filter.getKeepAlive());
            clone.setCreated(filter.getCreated());
        }
        return clone;
    }
}
