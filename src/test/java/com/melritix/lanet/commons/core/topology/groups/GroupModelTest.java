/*
 * Checks that adding a group whose name is already used fails with IllegalArgumentException and
 * leaves the model unchanged.
 */
package com.melritix.lanet.commons.core.topology.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupModelTest {

    @Test
    void aDuplicateGroupNameIsRejectedWithoutChangingTheModel() {
        GroupModel model = new GroupModel();
        DeviceSerial router = new DeviceSerial("R1");
        Group2 branch = new Group2("Branch", "", false, false, List.of(router));
        // A separate group with its own id, the same name Branch and a different member.
        Group2 other = new Group2("Branch", "", false, false, List.of(new DeviceSerial("R2")));
        model.addOrUpdateGroup(branch);

        assertThrows(IllegalArgumentException.class, () -> model.addOrUpdateGroup(other));

        // All three views, by name, by the rejected group's id and as the full list, must show
        // only the first group.
        assertEquals(branch, model.getGroup("Branch"));
        assertFalse(model.hasGroup(other.getId()));
        assertEquals(List.of(branch), model.getGroupList());
    }
}
