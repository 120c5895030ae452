/*
 * Represents a single device interface as a flow connector whose id joins the device serial and
 * the interface name.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.device.InterfaceId;

public class InterfaceFlowConnector extends AbstractFlowConnector<InterfaceId> {
    public InterfaceFlowConnector(InterfaceId connector) {
        super(connector);
    }

    /**
     * For serial S and interface eth0 the id is S|eth0, with no spaces around the bar.
     */
    @Override
    public String getId() {
        return getConnector().getDeviceSerial().getSerialString() + "|" + getConnector().getInterfaceName();
    }
}
