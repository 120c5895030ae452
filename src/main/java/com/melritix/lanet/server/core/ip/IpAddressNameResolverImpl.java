/*
 * Maps IP addresses to display names in two tiers: a name configured in the address properties
 * always wins, and DNS is asked only about addresses left without one, and only when DNS
 * resolution is enabled in the settings manager. Map results are keyed by each address's formatted
 * string. The map methods differ in how long they let the DNS service wait: the default wait, or
 * zero milliseconds. Every public lookup acquires the shutdown synchronizer first and releases it
 * in a finally block, so shutdown interacts with calls in flight.
 */
package com.melritix.lanet.server.core.ip;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.dns.DnsSettingsManager;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.server.core.dns.DnsNameResolverService;
import com.melritix.lanet.server.core.dns.QpsLimitedCachedDnsResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All fields are final and each call builds its own working set and result map, so calls share
 * only the injected collaborators and the synchronizer.
 */
@ThreadSafe
public class IpAddressNameResolverImpl implements IpAddressNameResolver {
    private final IpAddressProperties ipAddressProperties;
    private final DnsNameResolverService dnsNameResolverService;
    private final DnsSettingsManager dnsSettingsManager;

    /**
     * Each public method throws when acquire fails, and pairs every successful acquire with a
     * release in finally, even when the lookup throws.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Read once when the class loads and defaults to false; when true, getIpAddressToNameMap takes
     * the waiting DNS path even if the caller passed false.
     */
    private static final boolean ALWAYS_WAIT_FOR_DNS = ApplicationProperties.getBooleanProperty(
            "dns.alwaysWaitForDnsResolution", false);

    private static final Logger LOGGER = LogManager.getLogger();

    public IpAddressNameResolverImpl(final IpAddressProperties ipAddressProperties,
                                     final DnsNameResolverService dnsNameResolverService,
                                     final DnsSettingsManager dnsSettingsManager) {
        ValidationUtils.checkAllNull(ipAddressProperties, dnsNameResolverService, dnsSettingsManager);

        this.ipAddressProperties = ipAddressProperties;
        this.dnsNameResolverService = dnsNameResolverService;
        this.dnsSettingsManager = dnsSettingsManager;
    }

    @Override
    public Map<String, String> getIpAddressToNameMap(final Set<IpAddress> addresses,
                                                     final boolean shouldWaitForDnsResolution) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Ip Address name resolver is closed");
        }

        try {
            ValidationUtils.checkNull(addresses);

            // A copy, so configured addresses can be removed without touching the caller's set;
            // what remains is the only input sent to DNS.
            final Set<IpAddress> unresolvedAddresses = new HashSet<>(addresses);
            final Map<String, String> ipAddressToNameMap = new HashMap<>();

            for (final IpAddress address : addresses) {
                final String dnsName = ipAddressProperties.getCommonName(new MappingAddress(address));
                if (dnsName != null) {
                    ipAddressToNameMap.put(address.format(), dnsName);
                    unresolvedAddresses.remove(address);
                }
            }

            // Like the no-wait variant, this branch checks isDnsResolutionEnabled.
            if ((shouldWaitForDnsResolution || ALWAYS_WAIT_FOR_DNS) && dnsSettingsManager.isDnsResolutionEnabled()) {
                // Timing is used only for the log line below.
                final long startTime = System.currentTimeMillis();
                LOGGER.info("Attempting to resolve {} ip addresses to dns names:", unresolvedAddresses.size());
                // Uses the service's default wait, so this call can block; whether every address
                // came back is reported in the log, not to the caller.
                final QpsLimitedCachedDnsResolver.Result<Map<String, String>> dnsResults =
                        dnsNameResolverService.getIpAddressToNameMapDefaultWait(unresolvedAddresses);
                final long timeTaken = System.currentTimeMillis() - startTime;
                LOGGER.info("Finished in {} milliseconds:\n" +
                                "  Cached Results: {}\n" +
                                "  Error Results: {}\n" +
                                "  Unresolved Results: {}\n" +
                                "  Resolved Results: {}\n" +
                                "  Fully Resolved? {}",
                        timeTaken,
                        dnsResults.getCachedResults(),
                        dnsResults.getErrorResults(),
                        dnsResults.getUnresolvedResults(),
                        dnsResults.getResolvedResults(),
                        dnsResults.fullyResolved()
                );
                // putIfAbsent keeps any configured name already in the map, so a DNS answer for
                // the same formatted key cannot replace it.
                for (final Map.Entry<String, String> dnsResult : dnsResults.getResult().entrySet()) {
                    ipAddressToNameMap.putIfAbsent(dnsResult.getKey(), dnsResult.getValue());
                }
            }

            return ipAddressToNameMap;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same two tiers as getIpAddressToNameMap, but DNS is always consulted when enabled and given
     * a zero-millisecond wait, so only results the service can supply immediately appear.
     */
    @Override
    public Map<String, String> getIpAddressToNameMapNoWait(final Set<IpAddress> addresses) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException("Ip Address name resolver is closed");
        }

        try {
            ValidationUtils.checkNull(addresses);

            final Set<IpAddress> unresolvedAddresses = new HashSet<>(addresses);
            final Map<String, String> ipAddressToNameMap = new HashMap<>();

            for (final IpAddress address : addresses) {
                final String dnsName = ipAddressProperties.getCommonName(new MappingAddress(address));
                if (dnsName != null) {
                    ipAddressToNameMap.put(address.format(), dnsName);
                    unresolvedAddresses.remove(address);
                }
            }

            if (dnsSettingsManager.isDnsResolutionEnabled()) {
                final QpsLimitedCachedDnsResolver.Result<Map<String, String>> dnsResults =
                        dnsNameResolverService.getIpAddressToNameMap(unresolvedAddresses, 0L, TimeUnit.MILLISECONDS);
                for (final Map.Entry<String, String> dnsResult : dnsResults.getResult().entrySet()) {
                    ipAddressToNameMap.putIfAbsent(dnsResult.getKey(), dnsResult.getValue());
                }
            }

            return ipAddressToNameMap;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the configured name if there is one; otherwise null when DNS is disabled, else
     * whatever result the DNS service returns for the address, which may itself be null.
     */
    @Override
    public String getDnsNameOrNull(final IpAddress address) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException("Ip Address name resolver is closed");
        }

        try {
            ValidationUtils.checkNull(address);
            final String dnsName = ipAddressProperties.getCommonName(new MappingAddress(address));
            if (dnsName != null) {
                return dnsName;
            }

            if (!dnsSettingsManager.isDnsResolutionEnabled()) {
                return null;
            }

            final QpsLimitedCachedDnsResolver.Result<String> dnsResult = dnsNameResolverService.getIpAddressName(address);
            return dnsResult.getResult();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Hands the DNS service only addresses without a configured name, so it never looks up entries
     * whose name the properties already supply.
     */
    @Override
    public void primeCache(final Set<IpAddress> addresses) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalArgumentException("The Address name resolver is closed");
        }

        try {
            ValidationUtils.checkNull(addresses);

            final Set<IpAddress> mutableAddresses = new HashSet<>(addresses);

            for (final IpAddress address : addresses) {
                final String dnsName = ipAddressProperties.getCommonName(new MappingAddress(address));
                if (dnsName != null) {
                    mutableAddresses.remove(address);
                }
            }

            dnsNameResolverService.primeCache(mutableAddresses);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Shuts the synchronizer down; the lookup methods throw when their acquire fails afterwards.
     */
    public void shutdown() {
        shutdownSynchronizer.shutdownAndWait();
    }

}
