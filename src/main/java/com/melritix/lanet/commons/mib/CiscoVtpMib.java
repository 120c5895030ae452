/*
 * Names SNMP object identifiers in two groups, under 46,1,3,1,1 and 46,1,6,1,1. Each Oid is built
 * once when the enum initializes. getOid returns it, and toString formats it.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoVtpMib implements OidContainer {
    vtpVlanType                         (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 3, 1, 1, 3),
    vtpVlanName                         (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 3, 1, 1, 4),
    vtpVlanIfIndex                      (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 3, 1, 1, 18),
    /**
     * vtpVlanState (2) comes after vtpVlanIfIndex (18), and vlanTrunkPortDynamicState (13) after
     * DynamicStatus (14), so values() order is not OID order.
     */
    vtpVlanState                        (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 3, 1, 1, 2),

    vlanTrunkPortDynamicStatus          (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 14),
    vlanTrunkPortDynamicState           (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 13),
    vlanTrunkPortVlansEnabled           (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 4),
    vlanTrunkPortVlansEnabled2k         (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 17),
    vlanTrunkPortVlansEnabled3k         (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 18),
    vlanTrunkPortVlansEnabled4k         (1, 3, 6, 1, 4, 1, 9, 9, 46, 1, 6, 1, 1, 19),
    ;

    private final Oid oid;

    CiscoVtpMib(Integer ... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return this.oid;
    }

    @Override
    public String toString() {
        return this.oid.format();
    }
}
