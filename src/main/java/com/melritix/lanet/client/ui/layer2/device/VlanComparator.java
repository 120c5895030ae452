package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;

import java.util.Comparator;

public class VlanComparator implements Comparator<Vlan> {

    private boolean isDescending = false;

    public VlanComparator() {
    }

    public VlanComparator(boolean isDescending) {
        this.isDescending = isDescending;
    }

    public boolean isDescending() {
        return isDescending;
    }

    /**
     * Compares by VLAN index with Integer.compareTo, which avoids subtraction overflow. A true
     * flag negates the result.
     */
    @Override
    public int compare(Vlan o1, Vlan o2) {
        int result = Integer.valueOf(o1.getVlanIndex()).compareTo(Integer.valueOf(o2.getVlanIndex()));
        if (isDescending) {
            result *= -1;
        }
        return result;
    }

}
