/*
 * Builds InfluxQL WHERE fragments for BFD queries: a half-open time range and tag equality tests
 * on direction, SLA class, WAN IP and device interface, which combineClauses ANDs together. Each
 * tag value goes through escapeValue before quoting, so callers pass raw strings.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ViptelaBfdInfluxQueryUtils {

    /**
     * Start is inclusive and end exclusive, so adjacent windows such as 0–100 and 100–200 never
     * count a point twice.
     */
    static String createTimeClause(long startNanos, long endNanos) {
        return String.format("time >= %d AND time < %d", startNanos, endNanos);
    }

    static String combineClauses(String... clauses) {
        ValidationUtils.checkNull((Object[]) clauses);
        // Null and empty fragments are dropped, and each kept one is parenthesized so an OR inside
        // it stays contained; ("a", "", "b") gives "(a) AND (b)", and no usable fragments give an
        // empty string.
        return Stream.of(clauses)
                .filter(s -> s != null && !s.isEmpty())
                .map(s -> "(" + s + ")")
                .collect(Collectors.joining(" AND "));
    }

    static String createLocalToRemoteClause(boolean localToRemote) {
        // The tag is compared as the quoted text 'true' or 'false', not as a boolean.
        return createTagClause("localToRemote", localToRemote ? "true" : "false");
    }

    static String createSlaClassIndexClause(String index) {
        ValidationUtils.checkNull(index);
        return createTagClause("slaClassIndex", index);
    }

    static String createLocalInterfaceClause(InterfaceEntityId entityId) {
        ValidationUtils.checkNull(entityId);
        return createInterfaceClause("localDeviceSerial", "localInterfaceName", entityId);
    }

    static String createRemoteInterfaceClause(InterfaceEntityId entityId) {
        ValidationUtils.checkNull(entityId);
        return createInterfaceClause("remoteDeviceSerial", "remoteInterfaceName", entityId);
    }

    static String createLocalIpClause(Ipv4Address address) {
        ValidationUtils.checkNull(address);
        return createIpTagClause("localWanIp", address);
    }

    static String createRemoteIpClause(Ipv4Address address) {
        ValidationUtils.checkNull(address);
        return createIpTagClause("remoteWanIp", address);
    }

    private static String createIpTagClause(String tag, Ipv4Address address) {
        ValidationUtils.checkNull(tag);
        ValidationUtils.checkNull(address);
        return createTagClause(tag, address.format());
    }

    private static String createInterfaceClause(String deviceTag, String interfaceTag, InterfaceEntityId entityId) {
        ValidationUtils.checkNull(deviceTag);
        ValidationUtils.checkNull(interfaceTag);
        ValidationUtils.checkNull(entityId);
        // Device and interface must match together, so the pair gets its own parentheses.
        return String.format("(%s = '%s' AND %s = '%s')", deviceTag,
                escapeValue(entityId.getDeviceSerial().getSerialString()),
                interfaceTag, escapeValue(entityId.getInterfaceName()));
    }

    private static String createTagClause(String tag, String value) {
        ValidationUtils.checkNull(tag);
        ValidationUtils.checkNull(value);
        return String.format("%s = '%s'", tag, escapeValue(value));
    }

    // Escapes a value for use inside a single-quoted InfluxQL string literal.
    private static String escapeValue(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order O'Neil would
        // become O\\'Neil instead of O\'Neil.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
