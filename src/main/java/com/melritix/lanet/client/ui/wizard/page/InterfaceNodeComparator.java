/*
 * Orders interface nodes by name with String.compareTo, so the order is case-sensitive and
 * lexicographic, for example "Gi10" before "Gi2".
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.Comparator;

public class InterfaceNodeComparator implements Comparator<InterfaceNode>{

    @Override
    public int compare(InterfaceNode o1, InterfaceNode o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
