/*
 * Owns the persistent Ehcache report cache held by CentralServerCacheManager and decides, for each
 * request, whether a report result may come from or go into that cache. The constructor creates
 * the cache with the given loader, wiping its disk store and retrying once if creation fails, then
 * looks the cache up by name. get and contain run between acquire and release of a
 * ShutdownSynchronizer and throw IllegalStateException when acquire returns false. get sends
 * windows that are in the future or too recent straight to the loader, and sends everything else
 * through the cache, which calls the loader on a miss.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;
import org.ehcache.spi.loaderwriter.CacheLoaderWriter;
import org.ehcache.spi.loaderwriter.CacheLoadingException;

public class ReportCacheManager {
    private static final String CACHE_NAME = "ReportCache";
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_CACHE_MANAGER_CLOSED = "Report Cache Manager is closed";
    private static final int MAX_DISK_SIZE_TO_USE_IN_GB = 10; // Allow up to 10GB of disk space
    private static final int TIME_TO_IDLE_EXPIRY_IN_DAYS = 7; // Expire caches that are not used in 7 days.
    /**
     * Example: with now at 100,000 ms, an end time of 95,000 is only 5,000 ms old and bypasses the
     * cache, while 80,000 is 20,000 ms old and goes through the cache.
     */
    private static final long MIN_DATA_AGE_IN_MILLIS = 12 * 1000L; // Only queries for data older than 12 seconds can be cached.

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final CentralServerCacheManager cacheManager;
    private final Cache<FlowReportCacheKey, NFTopAggregationGrabResult> cache;
    private final CacheLoaderWriter<FlowReportCacheKey, NFTopAggregationGrabResult> cacheLoader;
    private final FlowAggregationReportManager flowAggregationReportManager;

    /**
     * flowAggregationReportManager may be null, and only cancel uses it. A failure from the second
     * init, or from deleting the store directory, propagates to the caller.
     */
    public ReportCacheManager(CentralServerCacheManager cacheManager, 
            CacheLoaderWriter<FlowReportCacheKey, NFTopAggregationGrabResult> cacheLoader,
            FlowAggregationReportManager flowAggregationReportManager) throws IOException {
        ValidationUtils.checkNull(cacheManager);
        ValidationUtils.checkNull(cacheLoader);
        this.cacheManager = cacheManager;
        this.cacheLoader = cacheLoader;
        this.flowAggregationReportManager = flowAggregationReportManager;
        try {
            init(cacheLoader);
        } catch (Exception e) {
            // A nested InvalidClassException means stored entries cannot be read back into the
            // current classes, so it is logged as a warning; any other cause is logged as an
            // error. Both lead to the same wipe and retry.
            if (ExceptionUtils.containsNestedException(e, InvalidClassException.class)) {
                LOGGER.warn("Incompatible cache structure detected for " + CACHE_NAME + ". This is typical after an upgrade, not necessarily a problem.");
            }
            else {
                LOGGER.error("Unexpected error while initializing the cache manager " + CACHE_NAME, e);
            }
            // The first initialization attempt fails. Delete the cache directory and try again.
            File storeFolder = cacheManager.getCacheStorePath(CACHE_NAME);
            // The directory is deleted before the retry so the second init starts from an empty
            // store.
            FileUtils.deleteRecursivelyOrThrow(storeFolder);
            LOGGER.info("Removed whole cache directory for clean restart of " + CACHE_NAME);
            init(cacheLoader);
        }
        // Fetched only after init has succeeded, using the same name and types passed to
        // createCache.
        cache = this.cacheManager.getCache(CACHE_NAME, FlowReportCacheKey.class, NFTopAggregationGrabResult.class);
    }
    
    public ReportCacheManager(CentralServerCacheManager cacheManager, 
            CacheLoaderWriter<FlowReportCacheKey, NFTopAggregationGrabResult> cacheLoader) throws IOException {
        this(cacheManager, cacheLoader, null);        
    }

    private void init(CacheLoaderWriter<FlowReportCacheKey, NFTopAggregationGrabResult> cacheLoader) {
        ValidationUtils.checkNull(cacheLoader);
        // Keeps at most three entries on heap and up to 10 GB on disk, with the persistent flag
        // set on the disk tier. Entries idle for seven days expire, and the loader attached here
        // is what cache.get calls on a miss.
        cacheManager.createCache(CACHE_NAME,
                CacheConfigurationBuilder.newCacheConfigurationBuilder(FlowReportCacheKey.class, NFTopAggregationGrabResult.class,
                        ResourcePoolsBuilder.newResourcePoolsBuilder().heap(3, EntryUnit.ENTRIES).disk(MAX_DISK_SIZE_TO_USE_IN_GB, MemoryUnit.GB, true))
                .withExpiry(Expirations.timeToIdleExpiration(Duration.of(TIME_TO_IDLE_EXPIRY_IN_DAYS, TimeUnit.DAYS))).withDiskStoreThreadPool("reportCachePool", 2).withLoaderWriter(cacheLoader)
                .build());
    }

    public NFTopAggregationGrabResult get(FlowReportCacheKey key) throws Exception {
        ValidationUtils.checkNull(key);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }
        try {
            long currentTime = System.currentTimeMillis();
            
            // Data in the future. Do not cache
            if (key.getEndTime() >= currentTime) {
                LOGGER.warn("Querying data in the future. Will not cache result. Key: " + key);
                // Bypassing still runs the full report through the loader, but the result is not
                // stored.
                return cacheLoader.load(key);
            }
            
            // Data is too close to now. Do not cache it.
            if (currentTime - key.getEndTime() < MIN_DATA_AGE_IN_MILLIS) {
                LOGGER.warn("Querying data that's less than the minimum data age. Will not cache result. Key: " + key);
                return cacheLoader.load(key);
            }
            
            // The lambda defers containsKey so the extra lookup runs only when debug logging is
            // enabled; it is a separate check before get.
            LOGGER.debug("Cache hit: {}", () -> cache.containsKey(key));
            return cache.get(key);
        }
        catch (CacheLoadingException cle) {
            LOGGER.error(cle);
            // CacheLoadingException is caught before the generic block, so it is not logged twice.
            // Its cause is unwrapped so callers see the original exception from the report run; a
            // cause that is an Error or null is wrapped in a plain Exception instead.
            Throwable cause = cle.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            else {
                throw new Exception(cle.getCause());
            }
        }
        catch (Exception e) {
            LOGGER.error("Error when retrieving cache from cache manager.", e);
            throw e;
        }
        finally {
            // Runs on every exit path, including the early loader returns and thrown exceptions,
            // so each successful acquire is matched by a release.
            shutdownSynchronizer.release();
        }
    }

    public boolean contain(FlowReportCacheKey key) {
        ValidationUtils.checkNull(key);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }
        try {
            // containsKey does not invoke the loader, so a key that is not stored stays absent.
            return this.cache.containsKey(key);
        }
        catch (Exception e) {
            LOGGER.error("Error when perform contain(key) function from cache manager", e);
            throw e;
        }
        finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // The cache is removed only when shutdown() returns true; waitForShutdown is called after
        // the removal.
        if (shutdownSynchronizer.shutdown()) {
            cacheManager.removeCache(CACHE_NAME);
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Forwards to the report manager's cancel for a running key; it does nothing when the
     * two-argument constructor was used, since the manager is then null.
     */
    public void cancel(FlowReportCacheKey currentlyRunningKey) {
        ValidationUtils.checkNull(currentlyRunningKey);
        if (flowAggregationReportManager != null)
            flowAggregationReportManager.cancel(currentlyRunningKey);
    }
}
