/*
 * Gathers per-module QoS counters keyed by a physical entity index: packets dropped by policing
 * and packets whose IP ToS, non-IP CoS or MPLS EXP marking was changed.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public class CsqModuleStatsTableEntry {

    private final int entPhysicalIndex;
    /**
     * Counters are boxed Long so an absent counter can be held as null; callers must check before
     * unboxing, and toString prints such a counter as null.
     */
    private final Long dropByPolicingPackets;
    private final Long tosChangedIpPackets;
    private final Long cosChangedNonIpPackets;
    private final Long expChangedMplsPackets;

    public CsqModuleStatsTableEntry(int entPhysicalIndex, Long dropByPolicingPackets, Long tosChangedIpPackets, Long cosChangedNonIpPackets,
            Long expChangedMplsPackets) {
        this.entPhysicalIndex = entPhysicalIndex;
        this.dropByPolicingPackets = dropByPolicingPackets;
        this.tosChangedIpPackets = tosChangedIpPackets;
        this.cosChangedNonIpPackets = cosChangedNonIpPackets;
        this.expChangedMplsPackets = expChangedMplsPackets;
    }

    public int getEntPhysicalIndex() {
        return entPhysicalIndex;
    }

    public Long getDropByPolicingPackets() {
        return dropByPolicingPackets;
    }

    public Long getTosChangedIpPackets() {
        return tosChangedIpPackets;
    }

    public Long getCosChangedNonIpPackets() {
        return cosChangedNonIpPackets;
    }

    public Long getExpChangedMplsPackets() {
        return expChangedMplsPackets;
    }

    @Override
    public String toString() {
        return "CsqModuleStatsTableEntry [entPhysicalINdex=" + entPhysicalIndex + ", dropByPolicingPackets=" + dropByPolicingPackets + ", tosChangedIpPackets="
                + tosChangedIpPackets + ", cosChangedNonIpPackets=" + cosChangedNonIpPackets + ", expChangedMplsPackets=" + expChangedMplsPackets + "]";
    }
}
