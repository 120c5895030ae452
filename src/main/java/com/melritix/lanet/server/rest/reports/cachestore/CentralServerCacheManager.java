/*
 * Owns one Ehcache CacheManager with disk persistence under a cache-store folder in the
 * application data directory and two named thread pools, and hands out, creates and removes caches
 * on it. Every public operation, including the store-path lookup, is bracketed by an acquire and
 * release on a shared ShutdownSynchronizer. Once acquire returns false the manager counts as
 * closed and the call throws IllegalStateException. close ends the synchronizer and then shuts the
 * Ehcache manager.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.PooledExecutionServiceConfigurationBuilder;

public class CentralServerCacheManager {

    public static final String DEFAULT_THREAD_POOL = "defaultPool";
    public static final int DEFAULT_THREAD_POOL_MIN_SIZE = 0;
    public static final int DEFAULT_THREAD_POOL_MAX_SIZE = 10;

    /** Thread pool shared by all report Cache entries */
    public static final String REPORT_CACHE_THREAD_POOL = "reportCachePool";
    /**
     * Min and max are both 4, so this pool has a fixed size, while the default pool ranges from 0
     * to 10 threads.
     */
    public static final int REPORT_CACHE_THREAD_POOL_MIN_SIZE = 4;
    public static final int REPORT_CACHE_THREAD_POOL_MAX_SIZE = 4;

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_CACHE_MANAGER_CLOSED = "Central Server Cache Manager is closed";
    private static final String CACHE_STORE_FOLDER = "cache-store";

    /**
     * Shared by every public method; its acquire result decides whether a call may proceed, and
     * close uses it to mark the manager as shut down.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final CacheManager cacheManager;

    private final File storePath;

    public CentralServerCacheManager(FileLocations fileLocation) throws IOException {
        ValidationUtils.checkNull(fileLocation);
        this.storePath = new File(fileLocation.getAppDataDir(), CACHE_STORE_FOLDER);

        // build(true) initializes the manager at once, so caches can be created right after
        // construction without a separate init call; the persistence path is made absolute first.
        this.cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
            .with(CacheManagerBuilder.persistence(storePath.getAbsolutePath()))
            .using(PooledExecutionServiceConfigurationBuilder.newPooledExecutionServiceConfigurationBuilder()
                .defaultPool(DEFAULT_THREAD_POOL, DEFAULT_THREAD_POOL_MIN_SIZE, DEFAULT_THREAD_POOL_MAX_SIZE)
                .pool(REPORT_CACHE_THREAD_POOL, REPORT_CACHE_THREAD_POOL_MIN_SIZE, REPORT_CACHE_THREAD_POOL_MAX_SIZE)
                .build()
            )
            .build(true);
    }

    public <K, V> Cache<K, V> getCache(String cacheName, Class<K> keyClass, Class<V> valueClass) {
        ValidationUtils.checkNull(cacheName);
        ValidationUtils.checkNull(keyClass);
        ValidationUtils.checkNull(valueClass);

        // The release in the finally block runs whether the Ehcache call returns or throws,
        // keeping acquire and release paired.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }

        try {
            return this.cacheManager.getCache(cacheName, keyClass, valueClass);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public <K, V> void createCache(String cacheName, CacheConfiguration<K, V> cacheConfiguration) {
        ValidationUtils.checkNull(cacheName);
        ValidationUtils.checkNull(cacheConfiguration);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }

        try {
            this.cacheManager.createCache(cacheName, cacheConfiguration);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void removeCache(String cacheName) {
        ValidationUtils.checkNull(cacheName);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }

        try {
            this.cacheManager.removeCache(cacheName);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the path to the data stored by the provided cache.
     *
     * @param cacheName The name of the Cache whose persistence store we're interested in.
     * @return The path to the persistent store of the provided Cache, or null if the value was not found (meaning the backing data was erased).
     */
    public File getCacheStorePath(String cacheName) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CACHE_MANAGER_CLOSED);
        }

        try {
            // Persistent caches are looked for only in the file subfolder of the store path; a
            // missing folder makes listFiles return null, which is reported as null too.
            File cachesFolder = new File(storePath, "file");
            File[] childList = cachesFolder.listFiles();
            if (childList == null) {
                return null;
            }
            for (File file : childList) {
                // Matching is by name prefix and the first directory in listFiles order wins, so a
                // cache named report would match a folder named report-abc12.
                if (file.isDirectory() && file.getName().startsWith(cacheName)) {
                    return file;
                }
            }
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Ehcache is closed and the wait happens only when shutdown returns true; otherwise close
        // does nothing.
        if (shutdownSynchronizer.shutdown()) {
            cacheManager.close();
            shutdownSynchronizer.waitForShutdown();
        }
    }

}
