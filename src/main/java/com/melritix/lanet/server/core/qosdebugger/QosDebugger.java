/*
 * Declares the single operation for asking that one device's QoS policies be checked.
 */
package com.melritix.lanet.server.core.qosdebugger;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface QosDebugger {
    void debugDevice(DeviceSerial serial);
}
