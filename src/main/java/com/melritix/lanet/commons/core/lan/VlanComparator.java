/*
 * Orders Vlan objects by ascending VLAN index.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;

import java.util.Comparator;

public class VlanComparator implements Comparator<Vlan> {

    @Override
    public int compare(Vlan o1, Vlan o2) {
        // Integer.compare avoids the overflow that subtracting indices could cause.
        return Integer.compare(o1.getVlanIndex(), o2.getVlanIndex());
    }
}
