// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// An unsigned value: Counter32, Gauge32, TimeTicks or Counter64.
package com.logikos.discovery.snmp.protocol;

public class AtiAsnUnsInteger extends AtiAsnObject {

    private final long value;

    public AtiAsnUnsInteger(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
