/*
 * Holds where flow export is sent, and the constructor called picks one of three modes. The
 * no-argument constructor picks the first type and leaves port and address null. The port-only
 * constructor picks LIVENX_FLOW_REPLICATOR with a port and no address. The address-and-port
 * constructor picks CUSTOM and sets both. All fields are final, so callers read the type first and
 * then only the getters that mode fills.
 */
package com.melritix.lanet.commons.netflow.configure;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;

public class FlowExportConfiguration implements Serializable {

    private final FlowExportConfigType flowExportConfigType;
    /**
     * Integer rather than int so it can stay null in the no-argument mode; the other two
     * constructors box their int argument.
     */
    private final Integer netflowExportPort;
    private final Ipv4Address serverAddress;

    public FlowExportConfiguration() {
        this.flowExportConfigType = FlowExportConfigType.LIVENX_NODE;
        this.netflowExportPort = null;
        this.serverAddress = null;
    }

    public FlowExportConfiguration(int netflowExportPort) {
        this.flowExportConfigType = FlowExportConfigType.LIVENX_FLOW_REPLICATOR;
        this.serverAddress = null;
        this.netflowExportPort = netflowExportPort;
    }

    public FlowExportConfiguration(Ipv4Address serverAddress, int netflowExportPort) {
        // Only the CUSTOM constructor runs a check, and it runs before any field is assigned.
        ValidationUtils.checkNull(serverAddress);
        this.flowExportConfigType = FlowExportConfigType.CUSTOM;
        this.serverAddress = serverAddress;
        this.netflowExportPort = netflowExportPort;
    }

    public FlowExportConfigType getFlowExportConfigType() {
        return flowExportConfigType;
    }

    public Integer getNetflowExportPort() {
        return netflowExportPort;
    }

    public Ipv4Address getServerAddress() {
        return serverAddress;
    }

    /**
     * Each mode supplies its display text through getDisplayName, which implements Labeled.
     */
    public enum FlowExportConfigType implements Labeled, Serializable {
        LIVENX_NODE("LiveNX Node"),
        LIVENX_FLOW_REPLICATOR("LiveNX Node Netflow Replicator"),
        CUSTOM("Custom");

        private final String displayName;

        FlowExportConfigType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

}
