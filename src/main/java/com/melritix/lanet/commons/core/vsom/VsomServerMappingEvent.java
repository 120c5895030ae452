/*
 * Carries a snapshot of the configured VsomServer list and the millisecond time SSPVsomService
 * stamps on it; the constructor parameter named devices holds those servers.
 */
package com.melritix.lanet.commons.core.vsom;

import java.io.Serializable;
import java.util.List;

public class VsomServerMappingEvent implements Serializable {
    private List<VsomServer> servers;
    private long timestamp;

    public VsomServerMappingEvent(List<VsomServer> devices, long timestamp) {
        servers = devices;
        this.timestamp = timestamp;
    }

    public List<VsomServer> getServers() {
        return servers;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
