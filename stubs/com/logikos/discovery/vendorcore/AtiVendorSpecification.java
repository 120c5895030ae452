// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// The vendor profile of a host: a class name (such as "cisco") and the more general profile it
// specialises, up to the root profile of all SNMP devices.
package com.logikos.discovery.vendorcore;

public class AtiVendorSpecification {

    private final String className;
    private final AtiVendorSpecification superclass;

    public AtiVendorSpecification(String className, AtiVendorSpecification superclass) {
        this.className = className;
        this.superclass = superclass;
    }

    public String className() {
        return className;
    }

    /** Null for the root profile. */
    public AtiVendorSpecification superclass() {
        return superclass;
    }
}
