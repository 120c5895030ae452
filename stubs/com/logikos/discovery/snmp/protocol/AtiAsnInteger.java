// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// An INTEGER (Integer32) value.
package com.logikos.discovery.snmp.protocol;

public class AtiAsnInteger extends AtiAsnObject {

    private final int value;

    public AtiAsnInteger(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
