// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// The device behind a host, with the shipment being built for it.
package com.logikos.discovery.core;

import com.logikos.discovery.factory.AtiFactoryShipment;

public class AtiIPDNode {

    private final AtiFactoryShipment shipment;

    AtiIPDNode(AtiFactoryShipment shipment) {
        this.shipment = shipment;
    }

    public AtiFactoryShipment shipment() {
        return shipment;
    }
}
