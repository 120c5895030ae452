/*
 * Checks which group a device resolves to after one of two groups that both hold it is removed.
 * The model is built on proxy services whose only non-null answer is a hierarchy monitor model,
 * and that model in turn returns null for every call. Branch and Core both list R1, and Core is
 * added second; after Branch is removed, R1 must still resolve to Core.
 */
package com.melritix.lanet.client.core.topology.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The client's group model: which group each device resolves to.
 */
class GroupModel2Test {

    private static GroupModel2 newModel() {
        // The monitor model knows no device, so every member starts as DOWN.
        HierarchyMonitorModel monitorModel = (HierarchyMonitorModel) Proxy.newProxyInstance(HierarchyMonitorModel.class.getClassLoader(),
                new Class<?>[] {HierarchyMonitorModel.class}, (proxy, method, args) -> null);
        ClientServices services = (ClientServices) Proxy.newProxyInstance(ClientServices.class.getClassLoader(),
                new Class<?>[] {ClientServices.class},
                (proxy, method, args) -> method.getName().equals("getHierarchyMonitorModel") ? monitorModel : null);
        return new GroupModel2(services);
    }

    @Test
    void removingAGroupKeepsTheDeviceInTheGroupThatTookItLater() {
        GroupModel2 model = newModel();
        DeviceSerial router = new DeviceSerial("R1");
        Group2 branch = new Group2("Branch", "", false, false, List.of(router));
        Group2 core = new Group2("Core", "", false, false, List.of(router));
        model.addOrUpdateGroup(branch);
        model.addOrUpdateGroup(core);

        // Removing the earlier group must not clear R1's entry, because Core took R1 later and
        // still holds it.
        model.removeGroup(branch.getId());

        assertEquals(core.getId(), model.getGroupId(router));
    }
}
