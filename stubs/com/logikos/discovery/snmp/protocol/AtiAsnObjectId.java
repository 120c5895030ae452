// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// An OBJECT IDENTIFIER, written as dotted numbers without a leading dot.
package com.logikos.discovery.snmp.protocol;

import java.util.Arrays;
import java.util.stream.Collectors;

public class AtiAsnObjectId extends AtiAsnObject {

    private final int[] value;

    public AtiAsnObjectId(int[] value) {
        this.value = value.clone();
    }

    /** The last sub-identifier, such as the ifIndex of a row in a table indexed by ifIndex. */
    public int getLastInt() {
        return value[value.length - 1];
    }

    @Override
    public String toString() {
        return Arrays.stream(value).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
