/*
 * Contract for LAN report params: each can copy itself, name the device to query, and be
 * serialized.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

public interface BaseLanReportParams extends Serializable {

    BaseLanReportParams copy();

    DeviceSerial getDeviceToQuery();

}
