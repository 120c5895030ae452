/*
 * Immutable value holding one interface's index and its input and output octet counters, each
 * paired with its own poll time.
 */
package com.melritix.lanet.server.poller.processor;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceStatRecord {
    private final int ifIndex;
    private final long ifInOctets;
    /**
     * Kept separate from the output poll time, so the two counters can carry different timestamps;
     * the constructor does no validation, so any values are accepted.
     */
    private final long ifInOctetsPollTime;
    private final long ifOutOctets;
    private final long ifOutOctetsPollTime;

    public InterfaceStatRecord(int ifIndex, long ifInOctets, long ifInOctetsPollTime, long ifOutOctets, long ifOutOctetsPollTime) {
        this.ifIndex = ifIndex;
        this.ifInOctets = ifInOctets;
        this.ifInOctetsPollTime = ifInOctetsPollTime;
        this.ifOutOctets = ifOutOctets;
        this.ifOutOctetsPollTime = ifOutOctetsPollTime;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public long getIfInOctets() {
        return ifInOctets;
    }

    public long getIfInOctetsPollTime() {
        return ifInOctetsPollTime;
    }

    public long getIfOutOctets() {
        return ifOutOctets;
    }

    public long getIfOutOctetsPollTime() {
        return ifOutOctetsPollTime;
    }
}
