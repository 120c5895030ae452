/*
 * Checks the change ops generated between two group states when a group is deleted and its member
 * reappears in a group that existed before.
 */
package com.melritix.lanet.commons.core.topology.groups;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupChangeOpFactoryTest {

    @Test
    void aMemberOfADeletedGroupMovedToAnExistingGroupGetsAnAddOp() {
        DeviceSerial router = new DeviceSerial("R1");
        Group2 branch = new Group2("Branch", "", false, false, List.of(router));
        Group2 core = new Group2("Core", "", false, false, List.of());
        // Reuses Core's id, so the new state shows Core itself now containing the router while
        // Branch is gone.
        Group2 coreWithRouter = new Group2(core.getId(), "Core", "", false, false, List.of(router));

        GroupChangeOpChanges changes = GroupChangeOpFactory.generateGroupChangeOps(
                new GroupState(List.of(branch, core)), new GroupState(List.of(coreWithRouter)));

        // Whatever ops the removal of Branch yields, an add-member op for the router into Core
        // must be among the successful changes.
        assertTrue(changes.getSuccessfulChanges().contains(new AddMemberGroupChangeOp(core.getId(), router)));
    }
}
