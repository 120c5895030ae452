// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// A relationship from an entity to its parent entity.
package com.logikos.discovery.factory;

public class AtiRelationshipOrder {

    private final AtiEntityOrder parent;

    public AtiRelationshipOrder(AtiEntityOrder parent) {
        this.parent = parent;
    }

    public AtiEntityOrder parent() {
        return parent;
    }

    /** True when the parent is not in the shipment. */
    public boolean isMissing() {
        return parent == null || parent.isMissing();
    }
}
