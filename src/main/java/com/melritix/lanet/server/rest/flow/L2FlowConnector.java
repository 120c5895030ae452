/*
 * Wraps a layer 2 device connection as a flow connector identified by its source and destination
 * serials.
 */
package com.melritix.lanet.server.rest.flow;

public class L2FlowConnector extends AbstractFlowConnector<L2DeviceConnection> {
    public L2FlowConnector(L2DeviceConnection connector) {
        super(connector);
    }

    /**
     * Joins with " | " including spaces, unlike InterfaceFlowConnector's bare bar; serials A and B
     * give "A | B".
     */
    @Override
    public String getId() {
        return getConnector().getSourceDevice().getSerialString() + " | " + getConnector().getDestinationDevice().getSerialString();
    }
}
