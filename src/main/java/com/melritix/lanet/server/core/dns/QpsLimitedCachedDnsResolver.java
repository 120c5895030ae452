/*
 * Declares a DNS name lookup that answers from a cache and hands misses to a rate-limited
 * resolver, together with Result, which pairs the answer with counts of how the addresses were
 * settled.
 */
package com.melritix.lanet.server.core.dns;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A QpsLimitedCachedDnsResolver abstracts away a cache and rate
 * limited resolver.  This is a very thin interface.
 *
 */
public interface QpsLimitedCachedDnsResolver {

    /**
     * Looks up the name without waiting for pending resolutions.
     */
    default Result<String> getIpAddressName(final IpAddress address) {
        ValidationUtils.checkNull(address);
        // A zero timeout means no waiting: only resolutions already complete count as answered,
        // and the rest come back as unresolved.
        return getIpAddressName(address, 0, TimeUnit.NANOSECONDS);
    }

    Result<String> getIpAddressName(final IpAddress address, long timeout, TimeUnit timeUnit);

    default Result<Map<String, String>> getIpAddressToNameMap(final Set<IpAddress> addresses) {
        ValidationUtils.checkNull(addresses);
        // Same zero-wait behaviour as the single-address form, applied to every address in the
        // set.
        return getIpAddressToNameMap(addresses, 0, TimeUnit.NANOSECONDS);
    }

    Result<Map<String, String>> getIpAddressToNameMap(final Set<IpAddress> addresses, long timeout, TimeUnit timeUnit);

    void primeCache(Set<IpAddress> ipAddresses);

    /**
     * Immutable holder for an answer and its counters; the implementation fills it, with
     * cachedResults counting cache hits of any outcome and outdatedResults counting expired
     * entries that were still returned.
     */
    class Result<E> {
        private final E result;
        private final int cachedResults;
        private final int resolvedResults;
        private final int errorResults;
        private final int unresolvedResults;
        private final int outdatedResults;

        public Result(E result, int cachedResults, int resolvedResults, int errorResults, int unresolvedResults, int outdatedResults) {
            this.result = result;
            this.cachedResults = cachedResults;
            this.resolvedResults = resolvedResults;
            this.errorResults = errorResults;
            this.unresolvedResults = unresolvedResults;
            this.outdatedResults = outdatedResults;
        }

        public E getResult() {
            return result;
        }

        public int getCachedResults() {
            return cachedResults;
        }

        public int getResolvedResults() {
            return resolvedResults;
        }

        public int getErrorResults() {
            return errorResults;
        }

        public int getUnresolvedResults() {
            return unresolvedResults;
        }

        public int getOutdatedResults() {
            return outdatedResults;
        }

        public int getTotalResults() {
            // Cached and outdated counts overlap the other three and are left out; for example, 3
            // addresses with 1 named, 1 failed and 1 still pending give 1 + 1 + 1 = 3.
            return resolvedResults + errorResults + unresolvedResults;
        }

        public boolean fullyResolved() {
            // True even when some addresses failed, since errors count as settled, not unresolved.
            return unresolvedResults == 0;
        }

    }
}
