/*
 * Flow connector for a device, identified by the serial string of its DeviceSerial.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class DeviceFlowConnector extends AbstractFlowConnector<DeviceSerial> {

    public DeviceFlowConnector(DeviceSerial connector) {
        super(connector);
    }

    @Override
    public String getId() {
        return getConnector().getSerialString();
    }
}
