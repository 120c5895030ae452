/*
 * Constants that each hold one fixed SNMP object identifier, for interface queue counters and the
 * application list columns. Each constant's subidentifier list becomes an Oid once, when the enum
 * is initialised. getOid hands that same instance to any OidContainer caller. Each column OID
 * repeats its table or entry OID and adds trailing subidentifiers, so editing a prefix means
 * editing every constant that shares it.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

@SuppressWarnings({
        "unused",
        "SpellCheckingInspection"
})
public enum ViptelaOperVpnMib implements OidContainer {

    // Interface Queue
    interfaceQueueTable(1, 3, 6, 1, 4, 1, 41916, 12, 5),
    interfaceQueueEntry(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1),
    interfaceQueueQueuedPackets(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 2),
    interfaceQueueQueuedBytes(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 3),
    interfaceQueueTailDropPackets(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 4),
    interfaceQueueTailDropBytes(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 5),
    interfaceQueueRedDropPackets(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 6),
    interfaceQueueRedDropBytes(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 7),
    interfaceQueueTxPackets(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 8),
    interfaceQueueTxBytes(1, 3, 6, 1, 4, 1, 41916, 12, 5, 1, 9),

    // Application Lists
    appDpiSupportedApplicationsApplication(1, 3, 6, 1, 4, 1, 41916, 12, 6, 2, 3, 1, 1),
    appDpiSupportedApplicationsFamily(1, 3, 6, 1, 4, 1, 41916, 12, 6, 2, 3, 1, 2),
    appDpiSupportedApplicationsAppLongName(1, 3, 6, 1, 4, 1, 41916, 12, 6, 2, 3, 1, 3),
    appDpiSupportedApplicationsFamilyLongName(1, 3, 6, 1, 4, 1, 41916, 12, 6, 2, 3, 1, 4),
    appDpiSupportedApplicationsAppId(1, 3, 6, 1, 4, 1, 41916, 12, 6, 2, 3, 1, 5);

    // Built once per constant in the constructor and never reassigned, so every getOid call
    // returns the same instance.
    private final Oid oid;

    ViptelaOperVpnMib(Integer... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore show the formatted OID rather than the
        // constant name; name() still gives the constant name.
        return oid.format();
    }

}
