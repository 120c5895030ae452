package com.melritix.lanet.server.core.dns;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Values are futures, so an entry can be stored before its lookup completes. putIfAbsent lets one
 * caller install a pending lookup that other callers then share.
 */
public interface DnsNameCache {

    /**
     * Fetch a future for the DNS resolution for the given IpAddress.
     */
    CompletableFuture<DnsResolutionResult> get(IpAddress key);

    /**
     * Fetch a future for the DNS resolution for the given IpAddress if any; otherwise put the given future.
     */
    CompletableFuture<DnsResolutionResult> putIfAbsent(IpAddress key, CompletableFuture<DnsResolutionResult> value);

    /**
     * Put the given future in the cache and return the value replaced; if any.
     */
    CompletableFuture<DnsResolutionResult> put(IpAddress key, CompletableFuture<DnsResolutionResult> value);

    Map<IpAddress, CompletableFuture<DnsResolutionResult>> asMap();
}
