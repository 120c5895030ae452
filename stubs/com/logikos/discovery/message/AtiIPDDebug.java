// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// Debug messages of processors, passed to the external interfaces of the host's discovery.
package com.logikos.discovery.message;

import com.logikos.discovery.core.AtiIPDHost;

public final class AtiIPDDebug {

    private AtiIPDDebug() {
    }

    public static void msg(AtiIPDHost host, String source, String message) {
        host.agent().debug(host, source + ": " + message);
    }
}
