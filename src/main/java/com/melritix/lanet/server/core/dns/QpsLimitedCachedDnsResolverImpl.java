/*
 * Answers IP-to-name lookups from a DnsNameCache and sends misses to a DnsIpToNameResolver through
 * a RateLimitedExecutor. A miss is scheduled at the front of the executor queue and its future is
 * stored in the cache at once, so later lookups share it. The caller waits up to the timeout for
 * all futures, then sorts each into named, failed, pending or expired. Failed and expired entries,
 * and addresses passed to primeCache, are refreshed in the background at the back of the queue. A
 * separate map keeps each address in that background queue at most once.
 */
package com.melritix.lanet.server.core.dns;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread-safe QpsLimitedCachedDnsResolver
 * abstracts away an underlying cache and QpsLimitedDnsResolver.
 *
 *
 */
@ThreadSafe
public class QpsLimitedCachedDnsResolverImpl implements QpsLimitedCachedDnsResolver {

    private final DnsNameCache cache;

    private final DnsIpToNameResolver resolver;

    private final RateLimitedExecutor rateLimitedExecutor;

    /**
     * Holds one future per address with a background refresh queued or running; entries are
     * removed when the task finishes.
     */
    private final ConcurrentHashMap<IpAddress, CompletableFuture<DnsResolutionResult>> lowPriorityCache = new ConcurrentHashMap<>();

    /**
     * Background refreshes are dropped once the map holds more than this many addresses, so up to
     * 10001 can be pending.
     */
    private static final int LOW_PRIORITY_CACHE_MAX_SIZE = 10000;

    public QpsLimitedCachedDnsResolverImpl(final DnsNameCache cache, final DnsIpToNameResolver resolver, final RateLimitedExecutor rateLimitedExecutor) {
        ValidationUtils.checkAllNull(cache, resolver, rateLimitedExecutor);
        this.cache = cache;
        this.resolver = resolver;
        this.rateLimitedExecutor = rateLimitedExecutor;
    }

    /**
     * Returns the resolved hostname, or null if unresolved or missing.
     */
    @Override
    public Result<String> getIpAddressName(final IpAddress address, long timeout, TimeUnit timeUnit) {
        ValidationUtils.checkNull(timeUnit);
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must be non-negative");
        }

        // Reuses the map form with one address, so all counters come from that call.
        final Set<IpAddress> ipAddressHashSet = Collections.singleton(address);
        Result<Map<String, String>> result = getIpAddressToNameMap(ipAddressHashSet, timeout, timeUnit);
        // Yields null when the address has no name, is still pending or failed.
        String ipString = result.getResult().get(address.format());
        return new Result<>(ipString,
                result.getCachedResults(), result.getResolvedResults(), result.getErrorResults(), result.getUnresolvedResults(),
                result.getOutdatedResults());
    }

    @Override
    public Result<Map<String, String>> getIpAddressToNameMap(final Set<IpAddress> addresses, long timeout, TimeUnit timeUnit) {

        ValidationUtils.checkAllNull(addresses, timeUnit);
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must be non-negative");
        }

        // CompletableFuture that will contain the DnsResolutionResult => IpAddress
        final Map<CompletableFuture<DnsResolutionResult>, IpAddress> resultsToWaitOn = new HashMap<>();

        int cachedResults = 0;

        for (IpAddress address : addresses) {
            CompletableFuture<DnsResolutionResult> dnsResolutionResultCompletableFuture = cache.get(address);

            if (dnsResolutionResultCompletableFuture == null) {
                // The miss is resolved at the front of the executor queue, ahead of background
                // refreshes, and cached before it completes so concurrent callers wait on the same
                // future.
                dnsResolutionResultCompletableFuture = resolve(address);
                cache.put(address, dnsResolutionResultCompletableFuture);
            } else {
                // A cache hit counts here whether or not its future has finished or succeeded.
                cachedResults++;
            }

            resultsToWaitOn.put(dnsResolutionResultCompletableFuture, address);
        }

        // Wait for final results
        final CompletableFuture<Void> allCompleted = CompletableFuture.allOf(resultsToWaitOn.keySet().toArray(new CompletableFuture[0]));
        try {
            // A timeout is ignored because still-pending futures are reported as unresolved below;
            // allOf fails if any future failed, which is only logged since each is checked on its
            // own.
            ThreadUtils.getUninterruptibly(allCompleted, timeout, timeUnit);
        } catch (TimeoutException ignored) {
        } catch (ExecutionException e) {
            LOGGER.error("Error in execution of dns resolution", e);
        }

        // Process results
        Map<String, String> ipAddressToNameMap = new HashMap<>();

        int resolvedResults = 0;
        int errorResults = 0;
        int unresolvedResults = 0;
        int outdatedResults = 0;

        long currentTimeMillis = System.currentTimeMillis();

        for (Map.Entry<CompletableFuture<DnsResolutionResult>, IpAddress> result : resultsToWaitOn.entrySet()) {

            IpAddress ipAddress = result.getValue();
            CompletableFuture<DnsResolutionResult> completableFuture = result.getKey();

            DnsResolutionResult dnsResolutionResult;
            try {
                // The UNRESOLVED sentinel stands in for an unfinished future and is recognised
                // below by identity; a future that failed throws instead.
                dnsResolutionResult = completableFuture.getNow(DnsResolutionResult.UNRESOLVED);
            } catch (CompletionException e) {
                errorResults++;
                // Failed resolutions are retried in the background and replace the cached failure
                // when done.
                resolveWithLowPriority(ipAddress, true);
                continue;
            }

            if (dnsResolutionResult == DnsResolutionResult.UNRESOLVED) {
                unresolvedResults++;
                continue;
            }

            if (dnsResolutionResult.hasError()) {
                errorResults++;
                resolveWithLowPriority(ipAddress, true);
                continue;
            }

            // A successful lookup with no name still counts as resolved but adds nothing to the
            // map, which is keyed by the result's IP string.
            if (dnsResolutionResult.getName() != null) {
                ipAddressToNameMap.put(dnsResolutionResult.getIp(), dnsResolutionResult.getName());
            }
            resolvedResults++;

            // Expired results are still returned and counted as resolved, and a refresh is queued;
            // for example, expireMillis 1000 with now at 1500 is outdated.
            if (currentTimeMillis > dnsResolutionResult.getExpireMillis()) {
                outdatedResults++;
                resolveWithLowPriority(ipAddress, true);
            }
        }

        return new Result<>(ipAddressToNameMap, cachedResults, resolvedResults, errorResults, unresolvedResults, outdatedResults);
    }

    private void resolveWithLowPriority(IpAddress address, boolean replaceExistingCacheEntry) {
        ValidationUtils.checkNull(address);

        // When full, the refresh is simply skipped; the caller does not learn of it.
        if (lowPriorityCache.size() > LOW_PRIORITY_CACHE_MAX_SIZE) {
            return;
        }

        final CompletableFuture<DnsResolutionResult> completableFuture = new CompletableFuture<>();
        final Runnable runnable = () -> {
            try {
                // To prevent too many updates to the cache
                // which could result in unnecessary dns queries,
                // use putIfAbsent where possible.
                if (replaceExistingCacheEntry || cache.get(address) == null) {
                    completableFuture.complete(resolver.resolve(address));
                }
            } catch (final Exception e) {
                completableFuture.completeExceptionally(e);
            } finally {
                // Removed first so the address can be queued again, even when this run failed.
                lowPriorityCache.remove(address);
                // With replace false, only a finished future is stored and an existing entry is
                // kept; with replace true the result, success or failure, overwrites the cached
                // one.
                if (!replaceExistingCacheEntry && completableFuture.isDone()) {
                    cache.putIfAbsent(address, completableFuture);
                } else if (replaceExistingCacheEntry) {
                    cache.put(address, completableFuture);
                }
            }
        };

        // Schedule only if not already scheduled/running
        if (lowPriorityCache.putIfAbsent(address, completableFuture) == null) {
            // The map entry dedups per address, so a second request while one is queued or running
            // does nothing.
            rateLimitedExecutor.executeAfter(runnable);
        }
    }

    /**
     * This method does not check the cache (nor does it update the cache).
     */
    private CompletableFuture<DnsResolutionResult> resolve(final IpAddress address) {
        ValidationUtils.checkNull(address);

        final CompletableFuture<DnsResolutionResult> completableFuture = new CompletableFuture<>();
        final Runnable runnable = () -> {
            try {
                completableFuture.complete(resolver.resolve(address));
            } catch (final Exception e) {
                completableFuture.completeExceptionally(e);
            }
        };

        // Runs before anything already queued; the returned future stays incomplete until a
        // worker, after its rate-limit wait, runs the task.
        rateLimitedExecutor.executeBefore(runnable);
        return completableFuture;
    }

    @Override
    public void primeCache(final Set<IpAddress> addresses) {
        ValidationUtils.checkNull(addresses);
        for (final IpAddress address : addresses) {
            CompletableFuture<DnsResolutionResult> dnsResolutionResultCompletableFuture = cache.get(address);
            if (dnsResolutionResultCompletableFuture == null) {
                // Uses replace false so that an entry added by a foreground lookup in the meantime
                // is kept.
                resolveWithLowPriority(address, false);
            }
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

}
