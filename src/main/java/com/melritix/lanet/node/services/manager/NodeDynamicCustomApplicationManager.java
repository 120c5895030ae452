/*
 * Keeps an in-memory Ehcache map from server address and port to a learned custom application
 * name, bounded to one million heap entries with no expiry. addOrUpdate inserts unseen keys at
 * once but replaces an existing name only when the stored entry is older than the update delay,
 * and resolve reads the map. Both calls are guarded by a shutdown synchronizer and bump atomic
 * counters, which a task on the shared scheduler logs as totals and per-second rates. close stops
 * that task, waits for in-flight calls, then removes the cache and closes the cache manager.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.expiry.Expirations;

/**
 * {@link DynamicCustomApplicationManager} implementation using in-memory ehcache.
 */
public class NodeDynamicCustomApplicationManager implements DynamicCustomApplicationManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String CACHE_NAME = "DynamicCustomAppCache";

  private static final String ERROR_MANAGER_CLOSED = "Dynamic Custom Application Manager is closed";

  private static final long CACHE_SIZE_LOG_INITIAL_DELAY_MILLIS = Duration.ofSeconds(10).toMillis();
  private static final long CACHE_SIZE_LOG_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
  /**
   * Default delay of one day before a changed name may overwrite an existing entry.
   */
  private static final long DELAYED_UPDATE_TIMER_MILLIS = Duration.ofDays(1).toMillis();

  private final CacheManager cacheManager;
  private final Cache<DynamicCustomAppKey, DynamicCustomAppValue> cache;
  private final ScheduledFuture<?> scheduledLogTask;
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  private final long delayUpdateTimerMillis;

  /**
   * Each total is paired with a last-logged snapshot; the logging task swaps in the current total
   * and uses the difference as the count for one interval.
   */
  private volatile AtomicLong totalLearnedCount = new AtomicLong(0);
  private volatile AtomicLong lastTotalLearnedCount = new AtomicLong(0);
  private volatile AtomicLong totalUpdateCount = new AtomicLong(0);
  private volatile AtomicLong lastTotalUpdateCount = new AtomicLong(0);
  private volatile AtomicLong totalMissedLearnCount = new AtomicLong(0);
  private volatile AtomicLong lastTotalMissedLearnCount = new AtomicLong(0);
  private volatile AtomicLong totalResolvedCount = new AtomicLong(0);
  private volatile AtomicLong lastTotalResolvedCount = new AtomicLong(0);

  public NodeDynamicCustomApplicationManager() throws Exception {
    this(DELAYED_UPDATE_TIMER_MILLIS);
  }

  public NodeDynamicCustomApplicationManager(long delayUpdateTimerMillis) throws Exception {
    this.delayUpdateTimerMillis = delayUpdateTimerMillis;
    // build(true) initializes the cache manager so that init can create the cache, and the cache
    // must exist before getCache below, which is why init runs in between.
    cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
    init();
    cache = cacheManager.getCache(CACHE_NAME, DynamicCustomAppKey.class, DynamicCustomAppValue.class);
    scheduledLogTask = scheduleLogCacheSize();
  }

  private void init() {

    // Heap store bounded by entry count with no expiry: entries do not time out, and once one
    // million entries are held, Ehcache evicts to make room.
    cacheManager.createCache(
        CACHE_NAME,
        CacheConfigurationBuilder
            .newCacheConfigurationBuilder(
                DynamicCustomAppKey.class,
                DynamicCustomAppValue.class,
                ResourcePoolsBuilder.newResourcePoolsBuilder().heap(1_000_000, EntryUnit.ENTRIES))
            .withExpiry(Expirations.noExpiration())
            .build());

  }

  @Override
  public String resolve(IpAddress appServerIpAddress, int appServerPort) {
    // After close has begun, acquire fails and the lookup throws IllegalStateException instead of
    // touching a removed cache.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }

    try {
      DynamicCustomAppKey key = new DynamicCustomAppKey(appServerIpAddress, appServerPort);
      DynamicCustomAppValue app = cache.get(key);
      // Counted for hits and misses alike, so the resolving rate is the lookup rate.
      totalResolvedCount.getAndIncrement();
      return app == null ? null : app.getAppName();
    }
    finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void addOrUpdate(final IpAddress ipAddress, final int port, final String appName) {
    ValidationUtils.checkNull(ipAddress);
    ValidationUtils.checkNull(appName);

    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }

    try {
      DynamicCustomAppKey key = new DynamicCustomAppKey(ipAddress, port);
      // containsKey and the later get are separate calls, so the entry can vanish between them,
      // for example by eviction; that case lands in the missed-learn branch.
      if (!cache.containsKey(key)) {
        totalLearnedCount.incrementAndGet();
        // A new key is stored with the current time, so a different name for it cannot replace
        // this one until the delay has passed.
        cache.put(key, new DynamicCustomAppValue(appName, System.currentTimeMillis()));
      }
      else {
        DynamicCustomAppValue existingApp = cache.get(key);
        totalUpdateCount.incrementAndGet();
        if (existingApp != null) {
          String existingName = existingApp.getAppName();
          if (!existingName.equals(appName)) {
            // only replace a changed name once the existing entry is older than the update delay
            long currentTimeMillis = System.currentTimeMillis();
            // Example with the one-day default: an entry stamped at time T keeps its name for
            // calls up to and including T plus 86,400,000 ms, and the first differing name after
            // that replaces it and restamps the entry.
            if (currentTimeMillis - existingApp.getLastUpdatedTimeMillis() > delayUpdateTimerMillis) {

              DynamicCustomAppValue newApp = new DynamicCustomAppValue(appName, currentTimeMillis);
              LOGGER.info("updating existing entry, serverIp: " + ipAddress.format() + ", port: " + port
                  + ", oldName: " + existingApp.getAppName() + ", newName: " + newApp);
              cache.put(key, newApp);
            }
          }
        }
        else {
          // The key was present at containsKey but gone at get; nothing is stored for it in this
          // call.
          totalMissedLearnCount.incrementAndGet();
        }
      }
    }
    finally {
      shutdownSynchronizer.release();
    }
  }

  private ScheduledFuture<?> scheduleLogCacheSize() {
    Runnable task = () -> {
      long learnedCount = totalLearnedCount.get();
      long lastLearnedCount = lastTotalLearnedCount.getAndSet(learnedCount);
      long updateCount = totalUpdateCount.get();
      long lastUpdate = lastTotalUpdateCount.getAndSet(updateCount);
      long missedLearnedCount = totalMissedLearnCount.get();
      long lastMissedLearnedTotalCount = lastTotalMissedLearnCount.getAndSet(missedLearnedCount);
      long resolvingCount = totalResolvedCount.get();
      long lastTotalResolving = lastTotalResolvedCount.getAndSet(resolvingCount);
      // log the totals and the per-second rates over the last interval
      LOGGER.info("since learned count: " + learnedCount + ", since missed learn count: " + missedLearnedCount
          + ", since update count: " + updateCount + ", rate: "
          + (learnedCount - lastLearnedCount) * 1000 / CACHE_SIZE_LOG_INTERVAL_MILLIS + " learns/sec, "
          + (missedLearnedCount - lastMissedLearnedTotalCount) * 1000 / CACHE_SIZE_LOG_INTERVAL_MILLIS
          + " missed learns/sec, "
          + (updateCount - lastUpdate) * 1000 / CACHE_SIZE_LOG_INTERVAL_MILLIS
          + " updates/sec, "
          + (resolvingCount - lastTotalResolving) * 1000 / CACHE_SIZE_LOG_INTERVAL_MILLIS
          + " resolving/sec");

    };

    // Runs first after 10 seconds, then every 5 minutes. The rates divide by that interval with
    // integer math, so 600 new learns in one interval log as 600 * 1000 / 300000 = 2 learns/sec.
    return ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(task,
        CACHE_SIZE_LOG_INITIAL_DELAY_MILLIS,
        CACHE_SIZE_LOG_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() {
    // Only the close call for which shutdown() reports true tears down; repeated calls do nothing.
    if (shutdownSynchronizer.shutdown()) {
      // The log task is cancelled without interrupting a run in progress.
      scheduledLogTask.cancel(false);
      // Waits for callers already inside resolve or addOrUpdate before the cache is removed, so
      // none of them touch a closed cache.
      shutdownSynchronizer.waitForShutdown();
      cacheManager.removeCache(CACHE_NAME);
      cacheManager.close();
    }
  }
}
