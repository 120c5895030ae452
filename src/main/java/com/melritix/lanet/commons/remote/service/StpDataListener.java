/*
 * Serializable callback that receives DeviceDataEvent objects carrying StpDeviceDataDto through
 * dataFired; StpDataListenerImpl adds filtering.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;

import java.io.Serializable;

public interface StpDataListener extends Serializable {
    void dataFired(DeviceDataEvent<StpDeviceDataDto> event);
}
