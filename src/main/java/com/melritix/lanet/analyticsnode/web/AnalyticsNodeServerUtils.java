package com.melritix.lanet.analyticsnode.web;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Host facts the analytics node publishes about itself.
 */
public final class AnalyticsNodeServerUtils {

    private AnalyticsNodeServerUtils() {
    }

    /**
     * The IPv4 address other machines reach this host at: the first address of an interface that
     * is up and not a loopback. Falls back to the address the host name resolves to.
     */
    public static String getHostAddress() throws IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLocalHost().getHostAddress();
    }
}
