// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// An OCTET STRING or IpAddress value, held as its text.
package com.logikos.discovery.snmp.protocol;

public class AtiAsnOctets extends AtiAsnObject {

    private final String text;

    public AtiAsnOctets(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
