/*
 * Constants that each hold one fixed SNMP object identifier for QoS map and scheduler columns.
 * Each is built into an Oid once, exposed through getOid and printed through Oid.format, in the
 * same way as the interface queue constants.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

@SuppressWarnings({
        "unused",
        "SpellCheckingInspection"
})
public enum ViptelaPolicyMib implements OidContainer {

    // QoS Policy
    policyQosMapInfoQosMapName(1, 3, 6, 1, 4, 1, 41916, 8, 4, 7, 1, 1, 1),
    policyQosSchedulerInfoQosSchedulerMapAssociationQosMapName(1, 3, 6, 1, 4, 1, 41916, 8, 4, 6, 2, 1, 1),
    policyQosSchedulerInfoQueue(1, 3, 6, 1, 4, 1, 41916, 8, 4, 6, 1, 1, 4),
    policyQosMapInfoQosMapInterfaceAssociationsInterfaceName(1, 3, 6, 1, 4, 1, 41916, 8, 4, 7, 2, 1, 1);

    private final Oid oid;

    ViptelaPolicyMib(Integer... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return oid.format();
    }

}
