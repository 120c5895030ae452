/*
 * Callback interface through which API discovery reports, per device id, the fetched Viptela API
 * device models and discovered-device events.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;

import java.util.List;
import java.util.UUID;

public interface ApiDiscoveryProcessListener {

    void newDeviceApiModelEvent(UUID deviceId, List<ViptelaApiDeviceModel> deviceModels);

    void deviceDiscoveredEvent(UUID deviceId, DeviceDiscoveredEvent event);
}
