/*
 * Pairs an IP precedence value with the DSCP value it maps to; values are stored unchecked and
 * equals is not overridden, so lookups must compare the fields rather than the entries.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqIpPrecToDscpTableEntry {

    private final int ipPrecedenceValue;
    private final int dscpValue;

    public CsqIpPrecToDscpTableEntry(int ipPrecedenceValue, int dscpValue) {
        this.ipPrecedenceValue = ipPrecedenceValue;
        this.dscpValue = dscpValue;
    }

    public int getIpPrecedenceValue() {
        return ipPrecedenceValue;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    @Override
    public String toString() {
        return "CsqIpPrecToDscpTableEntry [ipPrecedenceValue=" + ipPrecedenceValue + ", dscpValue=" + dscpValue + "]";
    }
}
