/*
 * Checks that the topology view menu for a device has exactly one item when the device's router
 * model has no device info yet. The monitor model proxy answers getRouter with a new
 * RouterMonitorModel and returns null for every other call. Every client service call also returns
 * null.
 */
package com.melritix.lanet.client.ui.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class CommonDeviceMenuUtilsTest {

    /** A router model whose device info has not arrived yet still gets its edit item. */
    @Test
    void topologyMenuForRouterWithoutDeviceInfo() {
        // getRouter builds a new RouterMonitorModel on every call, so the menu code only ever sees
        // a router with the constructor's defaults.
        HierarchyMonitorModel monitorModel = (HierarchyMonitorModel) Proxy.newProxyInstance(
                HierarchyMonitorModel.class.getClassLoader(), new Class<?>[]{HierarchyMonitorModel.class},
                (proxy, method, args) -> "getRouter".equals(method.getName()) ? new RouterMonitorModel() : null);
        ClientServices services = (ClientServices) Proxy.newProxyInstance(
                ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class}, (proxy, method, args) -> null);

        assertEquals(1, CommonDeviceMenuUtils.getTopologyViewMenuItems(null, new DeviceSerial("R1"), monitorModel,
                null, services, null).size());
    }
}
