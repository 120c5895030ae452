// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// Receives what a discovery finds and reports.
package com.logikos.discovery.core;

import com.logikos.discovery.factory.AtiFactoryShipment;

import java.util.Hashtable;

public interface AtiIPDExternalInterface {

    String getName();

    /** One discovered device, with the orders of the basic discovery and of the table processors. */
    void shipment(AtiFactoryShipment shipment);

    /** subnet is the IPDIncludeSubnets entry (or "hop N") the address came from. */
    void progressMessage(String subnet, String address, String message);

    void debugMessage(String subnet, String address, String message);

    void errorMessage(String subnet, String address, String message, Exception e);

    /** Address to sysName of every device found, once no address is left to probe. */
    void basicDiscoveryComplete(Hashtable h);

    /** True when the discovery ran to its end, false when it was stopped. */
    void discoveryComplete(boolean b);
}
