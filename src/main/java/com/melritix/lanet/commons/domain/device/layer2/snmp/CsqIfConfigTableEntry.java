/*
 * Stores the QoS trust state set on one interface, found by interface index through IfIndexKeyed;
 * the trust state stays a raw integer with no decoding or range check.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqIfConfigTableEntry implements IfIndexKeyed {

    private final int ifIndex;
    private final int trustState;

    public CsqIfConfigTableEntry(int ifIndex, int trustState) {
        this.ifIndex = ifIndex;
        this.trustState = trustState;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    public int getTrustState() {
        return trustState;
    }

    @Override
    public String toString() {
        return "CsqIfConfigTable [ifIndex=" + ifIndex + ", trustState=" + trustState + "]";
    }
}
