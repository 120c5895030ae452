/*
 * Checks that a device moved between groups keeps counting toward its new group's status even when
 * the removal from the old group arrives after the addition to the new one.
 */
package com.melritix.lanet.commons.core.topology.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeviceTrackingGroupStatusManagerTest {

    @Test
    void aLateRemovalFromTheOldGroupKeepsTheDeviceTrackedByItsNewGroup() {
        DeviceTrackingGroupStatusManager manager = new DeviceTrackingGroupStatusManager();
        DeviceSerial router = new DeviceSerial("R1");
        Group2 branch = new Group2("Branch", "", false, false, List.of(router));
        Group2 core = new Group2("Core", "", false, false, List.of());
        manager.addGroup(branch);
        manager.addGroup(core);

        // The first call passes the router as a Core member in the first map argument; the second
        // call, made later, passes it for Branch in the second argument, with the other arguments
        // null.
        manager.updateGroupMembers(CollectionUtils.toImmutableMap(Map.of(core.getId(), CollectionUtils.toImmutableSet(router))), null, null);
        manager.updateGroupMembers(null, CollectionUtils.toImmutableMap(Map.of(branch.getId(), CollectionUtils.toImmutableSet(router))), null);
        // The status is set only after both updates, so Core can report CRITICAL only if the
        // router is still tracked for Core.
        manager.setDeviceStatus(router, QosNodeStatus.CRITICAL);

        assertEquals(QosNodeStatus.CRITICAL, manager.getGroupStatus(core.getId()));
    }
}
