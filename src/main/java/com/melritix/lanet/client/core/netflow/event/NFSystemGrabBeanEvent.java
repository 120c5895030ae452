/*
 * Model event that carries a SystemFlow together with the serial and name of its device. The
 * constructor validates none of the three payload values, so any of them may be null. The source
 * is held in a BasicPublishedEvent wrapper rather than in a field of its own.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFSystemGrabBeanEvent implements ModelEvent {

    private final BasicPublishedEvent event;
    private final DeviceSerial serial;
    private final String deviceName;
    private final SystemFlow flow;

    public NFSystemGrabBeanEvent(Object source, DeviceSerial serial, String deviceName, SystemFlow flow) {
        // getSource reads the source back from this wrapper.
        event = new BasicPublishedEvent(source);
        this.serial = serial;
        this.deviceName = deviceName;
        this.flow = flow;
    }

    @Override
    public Object getSource() {
        return event.getSource();
    }

    public SystemFlow getFlow() {
        return flow;
    }

    public DeviceSerial getDeviceSerial() {
        return serial;
    }

    public String getRouterName() {
        // Returns the deviceName passed to the constructor.
        return deviceName;
    }
}
