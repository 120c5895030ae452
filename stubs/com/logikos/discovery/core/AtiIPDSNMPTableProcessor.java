// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// A discovery extension that reads extra SNMP data from each host. For a host it accepts
// (processHost), the discovery repeats: sends the processor's request (setSnmpType, addVars) and
// hands each answer to processRow - walking a table with GETNEXT while processRow returns true when
// checkForTable says the state is a table - until anotherTable returns false; then buildForHost.
package com.logikos.discovery.core;

import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiPdu;

public abstract class AtiIPDSNMPTableProcessor {

    protected final AtiIPDDiscovery agent;
    protected final String name;

    protected AtiIPDSNMPTableProcessor(AtiIPDDiscovery agent) {
        this.agent = agent;
        this.name = name();
    }

    public abstract String name();

    /** True when the processor works on this host; it then sets the host's first processor state. */
    public abstract boolean processHost(AtiIPDHost host);

    /** True when the current state walks a table, false for a single request. */
    public abstract boolean checkForTable(AtiIPDHost host);

    public abstract void setSnmpType(AtiPdu pdu, AtiIPDHost host);

    public abstract void addVars(AtiPdu pdu, AtiIPDHost host);

    /** True when the answer held a row of the table, so the walk goes on. */
    public abstract boolean processRow(AtiPdu response, AtiIPDHost host);

    /** True when the processor moved the host to a further state to request. */
    public abstract boolean anotherTable(AtiIPDHost host);

    /** Builds what was found into the host's shipment; subclasses call this last. */
    public void buildForHost(AtiIPDHost host) {
        host.processorState(0);
        AtiIPDDebug.msg(host, name, "done");
    }
}
