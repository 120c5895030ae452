// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// One probed address: whether it answers SNMP, its vendor profile, and the state a table processor
// keeps while it works on the host.
package com.logikos.discovery.core;

import com.logikos.discovery.factory.AtiFactoryShipment;
import com.logikos.discovery.vendorcore.AtiVendorSpecification;

import org.snmp4j.Target;

public class AtiIPDHost {

    public final AtiIPDNode node;

    private final AtiIPDDiscovery agent;
    private final String address;
    private final String subnet;
    private final int hops;
    private Target target;
    private AtiVendorSpecification profile;
    private int processorState;

    AtiIPDHost(AtiIPDDiscovery agent, String address, String subnet, int hops) {
        this.agent = agent;
        this.address = address;
        this.subnet = subnet;
        this.hops = hops;
        this.node = new AtiIPDNode(new AtiFactoryShipment("basicNode", address));
    }

    public AtiIPDDiscovery agent() {
        return agent;
    }

    public String address() {
        return address;
    }

    public String subnet() {
        return subnet;
    }

    /** How many route hops away from an IPDIncludeSubnets address the host was found. */
    public int hops() {
        return hops;
    }

    public boolean doesSNMP() {
        return target != null;
    }

    Target target() {
        return target;
    }

    void target(Target target) {
        this.target = target;
    }

    public AtiVendorSpecification profile() {
        return profile;
    }

    void profile(AtiVendorSpecification profile) {
        this.profile = profile;
    }

    public int processorState() {
        return processorState;
    }

    public void processorState(int processorState) {
        this.processorState = processorState;
    }
}
