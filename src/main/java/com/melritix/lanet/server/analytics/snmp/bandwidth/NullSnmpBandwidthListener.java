/*
 * Implements the bandwidth listener with an empty method, so every event passed to it is
 * discarded.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class NullSnmpBandwidthListener implements SnmpBandwidthListener, Serializable {

    @Override
    public void snmpBandwidthEvent(SnmpBandwidthEvent event) {
    }

}
