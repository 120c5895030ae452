/*
 * Checks that the VLAN comparator orders VLANs by index, ascending by default and descending when
 * built with true, using VLANs 20, 1 and 10.
 */
package com.melritix.lanet.client.ui.layer2.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class VlanComparatorTest {

    /** The default keeps VLANs ascending; the descending flag reverses that. */
    @Test
    void descendingFlagSortsHighestIndexFirst() {
        List<Vlan> vlans = new ArrayList<>(List.of(vlan(20), vlan(1), vlan(10)));

        Collections.sort(vlans, new VlanComparator());
        assertEquals(List.of(1, 10, 20), indexes(vlans));

        Collections.sort(vlans, new VlanComparator(true));
        assertEquals(List.of(20, 10, 1), indexes(vlans));
    }

    /**
     * Builds a VLAN from interface info with the given index and the name VLAN followed by that
     * index; both member sets are empty.
     */
    private static Vlan vlan(int index) {
        return new Vlan(new VlanInterfaceInfo(index, "VLAN" + index, 1, 1, 0),
            Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Collects the indexes in list order so that one assert checks the whole order.
     */
    private static List<Integer> indexes(List<Vlan> vlans) {
        List<Integer> indexes = new ArrayList<>();
        for (Vlan vlan : vlans) {
            indexes.add(vlan.getVlanIndex());
        }
        return indexes;
    }
}
