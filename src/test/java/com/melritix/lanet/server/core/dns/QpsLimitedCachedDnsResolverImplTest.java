/*
 * Seeds a persistable DNS name cache with an entry for one address that has just expired and holds
 * no name. The address is then resolved through the rate-limited caching resolver. The stub
 * resolver always answers with a name and Long.MAX_VALUE as the first value. The executor runs
 * each command at once on the calling thread, so any refresh finishes inside the call that starts
 * it. The second lookup must return the refreshed name.
 */
package com.melritix.lanet.server.core.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QpsLimitedCachedDnsResolverImplTest {

    @TempDir
    Path tempDir;

    @Test
    void expiredLookupWithoutNameIsRefreshed() throws Exception {
        IpAddress address = IpAddress.parse("10.0.0.5");
        DnsNameCache cache = new PersistableDnsNameCacheImpl(10, new File(tempDir.toFile(), "dns.cache"));
        // The entry is stamped one millisecond before now and carries a null name, so it is both
        // stale and nameless.
        cache.put(address, CompletableFuture.completedFuture(
                new DnsResolutionResult(System.currentTimeMillis() - 1, null, address.format(), false, true, null)));
        DnsIpToNameResolver resolver = new DnsIpToNameResolver() {
            @Override
            public DnsResolutionResult resolve(IpAddress ipAddress) {
                return new DnsResolutionResult(Long.MAX_VALUE, "host.example", ipAddress.format(), true, true, null);
            }

            @Override
            public int dnsRequestsPerResolve() {
                return 1;
            }
        };
        RateLimitedExecutor inlineExecutor = new RateLimitedExecutor() {
            @Override
            public void executeBefore(Runnable command) {
                command.run();
            }

            @Override
            public void executeAfter(Runnable command) {
                command.run();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return Collections.emptyList();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        };
        QpsLimitedCachedDnsResolverImpl dnsResolver = new QpsLimitedCachedDnsResolverImpl(cache, resolver, inlineExecutor);
        Set<IpAddress> addresses = Collections.singleton(address);

        // The first call starts the refresh, and with a zero wait its own answer is not checked.
        dnsResolver.getIpAddressToNameMap(addresses, 0, TimeUnit.MILLISECONDS);

        // The result map is keyed by the address in text form, matching the format used when the
        // entry was made.
        assertEquals("host.example", dnsResolver.getIpAddressToNameMap(addresses, 0, TimeUnit.MILLISECONDS).getResult().get(address.format()));
    }
}
