/*
 * Immutable mapping of one CoS value to exactly one DSCP value, with the list and text views
 * derived from that value on every call.
 */
package com.melritix.lanet.commons.core.lan;

import java.util.ArrayList;
import java.util.List;

public class CosToDscpMappingImpl implements CosToDscpMapping {

    private final int cosValue;
    private final int dscpValue;

    public CosToDscpMappingImpl(int cosValue, int dscpValue) {
        this.cosValue = cosValue;
        this.dscpValue = dscpValue;
    }

    @Override
    public int getCosValue() {
        return cosValue;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    /**
     * Returns a new one-element list on each call, so changes made by a caller never reach this
     * mapping.
     */
    @Override
    public List<Integer> getDscpValues() {
        List<Integer> list = new ArrayList<>();
        list.add(dscpValue);
        return list;
    }

    @Override
    public String getDscpStringValue() {
        return String.valueOf(dscpValue);
    }

    @Override
    public String toString() {
        return "CosToDscpMapping [cosValue=" + cosValue + ", dscpValue=" + dscpValue + "]";
    }
}
