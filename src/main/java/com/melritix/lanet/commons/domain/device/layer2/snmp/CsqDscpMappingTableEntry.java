/*
 * Holds one DSCP-to-CoS mapping row as a pair of final ints.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqDscpMappingTableEntry {

    private final int cosValue;
    private final int dscpValue;

    /**
     * DSCP comes first here, the reverse of CsqCosToDscpTableEntry, so swapped arguments silently
     * swap the mapping.
     */
    public CsqDscpMappingTableEntry(int dscpValue, int cosValue) {
        this.dscpValue = dscpValue;
        this.cosValue = cosValue;
    }

    public int getCosValue() {
        return cosValue;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    @Override
    public String toString() {
        return "CsqIpPrecToDscpTableEntry [cosValue=" + cosValue + ", dscpValue=" + dscpValue + "]";
    }
}
