/*
 * Pairs a class-of-service value with the DSCP value it maps to; it has no equals override, so two
 * entries with the same values still compare unequal.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqCosToDscpTableEntry {

    private final int cosValue;
    private final int dscpValue;

    public CsqCosToDscpTableEntry(int cosValue, int dscpValue) {
        this.cosValue = cosValue;
        this.dscpValue = dscpValue;
    }

    public int getCosValue() {
        return cosValue;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    @Override
    public String toString() {
        return "CsqCosToDscpTableEntry [cosValue=" + cosValue + ", dscpValue=" + dscpValue + "]";
    }
}
