/*
 * Serializable request contract exposing, as a list, the device serials it applies to.
 */
package com.melritix.lanet.commons.core.tech.nodedistro;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;

public interface NodeRequest extends Serializable {
    public List<DeviceSerial> getDeviceSerials();
}
