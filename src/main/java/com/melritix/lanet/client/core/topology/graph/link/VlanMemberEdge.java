/*
 * Connects two interfaces as VLAN members and records the VLAN index;
 * PortAssociationType.VLAN_MEMBER names this class as its edge class.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.common.domain.device.InterfaceId;

import net.jcip.annotations.Immutable;

@Immutable
public class VlanMemberEdge extends AbstractIfToIfSingleLink {

    private final int vlanIndex;

    public VlanMemberEdge(InterfaceId interface1, InterfaceId interface2, int vlanIndex) {
        super(interface1, interface2);

        this.vlanIndex = vlanIndex;
    }

    public int getVlanIndex() {
        return vlanIndex;
    }

    @Override
    public String toString() {
        return "VlanMemberEdge["
                + "interface1=" + getInterface1()
                + ", interface2=" + getInterface2()
                + ", vlanIndex=" + getVlanIndex()
                + "]";
    }
}
