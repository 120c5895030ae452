package com.melritix.lanet.server.core.dns;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Cached dns name resolver service.
 */

@ThreadSafe
public class DnsNameResolverService implements QpsLimitedCachedDnsResolver {
    private final QpsLimitedCachedDnsResolver qpsLimitedCachedDnsResolver;
    private final PersistableDnsNameCache persistableDnsNameCache;
    private final RateLimitedExecutor rateLimitedExecutor;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    // Maximum number of cache entries
    private static final int CACHE_SIZE = ApplicationProperties.getIntProperty("dns.cacheSize", 1000000);

    // Caching behavior
    private static final long TTL_MILLIS = ApplicationProperties.getLongProperty("dns.default.ttl.milliseconds", Duration.ofHours(6).toMillis());
    /**
     * Defaults to 10 minutes against 6 hours for TTL_MILLIS, so failed lookups are retried soon
     * after a DNS outage.
     */
    private static final long ERROR_TTL_MILLIS =
            ApplicationProperties.getLongProperty("dns.default.errorttl.milliseconds", Duration.ofMinutes(10).toMillis());

    // Max QPS for outward dns query
    private static final double QPS_LIMIT = ApplicationProperties.getIntProperty("dns.maxQueriesPerSecond", 60);

    // Max threads for outward dns query
    private static final int THREAD_POOL_SIZE = ApplicationProperties.getIntProperty("dns.threadPoolSize", 10);

    // Cache file location
    private static final String DNS_CACHE_PERSISTENCE_FILE = "dnsCache.obj";

    // Default maximum wait before sending report with dns data
    // Large enough value to allow for re-starting LiveNX server with comparable cache size and outward dns query qps limit
    private static final long DNS_MAX_REPORT_WAIT_MILLIS =
            ApplicationProperties.getLongProperty("dns.maxReportWaitTime", Duration.ofMinutes(5).toMillis());

    private final ScheduledFuture<?> scheduledTask;

    /**
     * Interval in milliseconds for writing out dns cache
     */
    private static final long SCHEDULED_TASK_REPEAT_MILLIS = Duration.ofMinutes(10).toMillis();

    public DnsNameResolverService(FileLocations fileLocations) {
        ValidationUtils.checkNull(fileLocations);

        // construct individual services
        File dnsCachePersistenceFile = new File(fileLocations.getAppDataDir(), DNS_CACHE_PERSISTENCE_FILE);
        // Holds at most CACHE_SIZE entries and is backed by dnsCache.obj in the application data
        // directory.
        PersistableDnsNameCache persistableDnsCache = new PersistableDnsNameCacheImpl(CACHE_SIZE, dnsCachePersistenceFile);
        DnsIpToNameResolver dnsIpToNameResolver = new DefaultDnsIpToNameResolverImpl(TTL_MILLIS, ERROR_TTL_MILLIS);
        // The executor receives both the queries-per-second limit and the number of requests per
        // resolve, so its throttling follows the resolver's actual DNS traffic.
        RateLimitedExecutor rateLimitedExecutor = new RateLimitedExecutorImpl(THREAD_POOL_SIZE, QPS_LIMIT,
                dnsIpToNameResolver.dnsRequestsPerResolve(),
                new SequentialNameThreadFactory("DnsResolver"));

        this.rateLimitedExecutor = rateLimitedExecutor;
        // The cache is loaded before the combined resolver is built and before the save task
        // records its baseline. Restored entries are usable at once and are not written back
        // straight away.
        this.persistableDnsNameCache = persistableDnsCache;

        // load persisted data
        persistableDnsCache.load();

        // integrate services into DnsNameCache that outside service will use
        qpsLimitedCachedDnsResolver = new QpsLimitedCachedDnsResolverImpl(persistableDnsCache, dnsIpToNameResolver, rateLimitedExecutor);

        // use scheduled executor to persist out entries
        scheduledTask =
                ThreadManagement.getSharedScheduledExecutorService().scheduleWithFixedDelay(new Runnable() {
                    // The baseline is taken at construction, after load. save runs only when the
                    // modification time differs from the last value seen.
                    long lastModifiedTime = persistableDnsCache.getLastModifiedTime();

                    @Override
                    public void run() {
                        // Runs on the shared scheduler, first 10 minutes after construction and
                        // then 10 minutes after each run ends.
                        if (lastModifiedTime != persistableDnsCache.getLastModifiedTime()) {
                            persistableDnsCache.save();
                            lastModifiedTime = persistableDnsCache.getLastModifiedTime();
                        }
                    }
                }, SCHEDULED_TASK_REPEAT_MILLIS, SCHEDULED_TASK_REPEAT_MILLIS, TimeUnit.MILLISECONDS);
    }


    @Override
    public QpsLimitedCachedDnsResolver.Result<String> getIpAddressName(IpAddress address, long timeout, TimeUnit unit) {

        ValidationUtils.checkAllNull(address, unit);
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must be non-negative");
        }

        // The synchronizer is held across the delegate call so shutdown can wait for in-flight
        // lookups before stopping the executor. release sits in finally so a lookup that throws
        // never blocks shutdown.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Dns name resolver service is closed.");
        }
        try {
            return qpsLimitedCachedDnsResolver.getIpAddressName(address, timeout, unit);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public QpsLimitedCachedDnsResolver.Result<Map<String, String>> getIpAddressToNameMap(Set<IpAddress> addresses, long timeout, TimeUnit unit) {
        ValidationUtils.checkAllNull(addresses, unit);
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must be non-negative");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Dns name resolver service is closed.");
        }
        try {
            return qpsLimitedCachedDnsResolver.getIpAddressToNameMap(addresses, timeout, unit);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Helper to wrap {@link #getIpAddressToNameMap(Set, long, TimeUnit)} with the default timeout value.
     *
     * Default timeout is much larger, and should be enough to fill the DNS cached based on the queries per second limit and
     * the number of entries in the cache. This is generally the best place to use DNS in LiveNX (reporting phase), since it's okay (and
     * sometimes preferable) to wait a couple minutes before sending a response to DNS data.
     * 
     * @param addresses addresses to lookup
     *
     * @return map of address, dns name pairs.
     */
    public QpsLimitedCachedDnsResolver.Result<Map<String, String>> getIpAddressToNameMapDefaultWait(Set<IpAddress> addresses) {
        ValidationUtils.checkNull(addresses);

        // The wait defaults to 5 minutes (300000 ms) unless dns.maxReportWaitTime overrides it.
        return getIpAddressToNameMap(addresses, DNS_MAX_REPORT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void primeCache(Set<IpAddress> addresses) {
        ValidationUtils.checkNull(addresses);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Dns name revolver service is closed");
        }
        try {
            qpsLimitedCachedDnsResolver.primeCache(addresses);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void shutdown() {
        // Order matters. New calls are refused and in-flight ones finish first. Then the periodic
        // save is cancelled without interrupting a run in progress, the DNS threads are stopped,
        // and a final save writes whatever the cache holds.
        shutdownSynchronizer.shutdownAndWait();

        scheduledTask.cancel(false);
        rateLimitedExecutor.shutdownNow();
        persistableDnsNameCache.save();
    }

}
