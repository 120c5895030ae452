/*
 * Applies tag change operations to user-defined entity properties and checks the results through
 * queries. A query over two labels with both flags set returns every device tagged with either
 * label. A label added only to a group that does not exist is removed from the known tags.
 */
package com.melritix.lanet.commons.core.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class UserDefinedEntityPropertiesImplTest {

    @Test
    void unionWithParentChildRelationshipHoldsTheTaggedDevices() throws Exception {
        UserDefinedEntityPropertiesImpl properties = new UserDefinedEntityPropertiesImpl();
        DeviceEntityId first = new DeviceEntityId(new DeviceSerial("FTX0001"));
        DeviceEntityId second = new DeviceEntityId(new DeviceSerial("FTX0002"));
        EntityTag core = EntityTag.newLabelInstance("Core");
        EntityTag edge = EntityTag.newLabelInstance("Edge");

        // Each device gets a different label, so only a query that accepts either tag returns both
        // devices.
        properties.performChanges(Arrays.asList(
                new EntityTagChangeOp(first, core, EntityTagChangeOp.ADD),
                new EntityTagChangeOp(second, edge, EntityTagChangeOp.ADD)));

        // With both flags true, the result holds each device that has either label, not only
        // devices that have both.
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                properties.getEntityIdsForTags(new HashSet<>(Arrays.asList(core, edge)), true, true));
    }

    @Test
    void labelHeldOnlyByAMissingGroupIsCleanedUp() throws Exception {
        UserDefinedEntityPropertiesImpl properties = new UserDefinedEntityPropertiesImpl();
        EntityTag label = EntityTag.newLabelInstance("Retired");

        // A freshly created group identifier stands for a group the properties do not hold.
        properties.performChanges(Collections.singletonList(
                new EntityTagChangeOp(new GroupEntityId(new GroupIdentifier()), label, EntityTagChangeOp.ADD)));

        // The label's only holder is the missing group, so the label is gone from the set of all
        // tags.
        assertFalse(properties.getAllTags().contains(label));
    }
}
