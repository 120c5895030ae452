package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

/**
 * An interface for data returned from QoS query events. Implementing classes hold data for specific
 * query types and are used to parse and hold query event data for transport.
 *
 */
public interface QosQueryData extends Serializable {
    /**
     * Implementations are Serializable, so every non-transient field they hold must be
     * serializable too.
     */
    DeviceSerial getDeviceSerial();
}
