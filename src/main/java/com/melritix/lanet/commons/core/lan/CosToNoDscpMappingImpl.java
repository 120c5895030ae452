/*
 * Mapping for a CoS value that has no DSCP values: getDscpValues returns a new empty list on every
 * call and the text form is empty.
 */
package com.melritix.lanet.commons.core.lan;

import java.util.ArrayList;
import java.util.List;

public class CosToNoDscpMappingImpl implements CosToDscpMapping {

    private final int cosValue;

    public CosToNoDscpMappingImpl(int cosValue) {
        this.cosValue = cosValue;
    }

    @Override
    public int getCosValue() {
        return cosValue;
    }

    @Override
    public List<Integer> getDscpValues() {
        List<Integer> list = new ArrayList<>();
        return list;
    }

    @Override
    public String getDscpStringValue() {
        return "";
    }

    @Override
    public String toString() {
        // This form omits any DSCP field.
        return "CosToDscpMapping [cosValue=" + cosValue + "]";
    }
}
