/*
 * Holds the mock server's four integer settings, set once in the constructor and only read
 * afterwards through getters. The values are not range-checked, so a zero port or a negative
 * interval is stored unchanged.
 */
package com.melritix.lanet.server.viptela.mockServer;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServerConfiguration {
    private final int vManagePollingIntervalMinutes;
    private final int vEdgeAggregationIntervalMinutes;
    private final int port;
    private final int maxTunnels;

    /**
     * Argument order matters because all four parameters are plain ints: the two intervals come
     * first, then the port, then the tunnel limit.
     */
    public ServerConfiguration(int vManagePollingIntervalMinutes, int vEdgeAggregationIntervalMinutes, int port, int maxTunnels) {
        this.vManagePollingIntervalMinutes = vManagePollingIntervalMinutes;
        this.vEdgeAggregationIntervalMinutes = vEdgeAggregationIntervalMinutes;
        this.port = port;
        this.maxTunnels = maxTunnels;
    }

    public int getvManagePollingIntervalMinutes() {
        return vManagePollingIntervalMinutes;
    }

    public int getvEdgeAggregationIntervalMinutes() {
        return vEdgeAggregationIntervalMinutes;
    }

    public int getPort() {
        return port;
    }

    public int getMaxTunnels() {
        return maxTunnels;
    }
}
