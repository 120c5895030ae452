/*
 * Holds the TCP-specific metrics of one mediatrace hop, a round-trip delay and a lost-event count,
 * on top of the shared per-traffic fields that go to the superclass with the type fixed to TCP.
 * Equality and hashing start from the superclass result and fold in these two fields.
 */
package com.melritix.lanet.commons.core.mediatrace;

public class MediatracePerTrafficTcpProfile extends MediatracePerTrafficProfile {

    /**
     * Specifies the TCP round trip delay, in milliseconds, between the senders end host and
     * the receiver.
     */
    private long rttDelay;

    /** Specifies the number of packets dropped in TCP flow. */
    private int lostEventCount;

    public MediatracePerTrafficTcpProfile(long flowSamplingStartTime, boolean lossMeasurementConfidence, boolean mediaStopEventOccurred, int ipPacketDropCount,
            Double ipByteCount, int ipPacketCount, int ipByteRate, int packetDropReason, int ipDscp, int ipTtl, int ipProtocol, Double mediaByteCount, long rttDelay,
            int lostEventCount, Integer traceRtt, String hopType) {
        super(MediatracePerTrafficProfile.Type.TCP, flowSamplingStartTime, lossMeasurementConfidence, mediaStopEventOccurred, ipPacketDropCount, ipByteCount,
                ipPacketCount, ipByteRate, packetDropReason, ipDscp, ipTtl, ipProtocol, mediaByteCount, traceRtt, hopType);
        this.rttDelay = rttDelay;
        this.lostEventCount = lostEventCount;

    }

    public long getRttDelay() {
        return rttDelay;
    }

    public int getLostEventCount() {
        return lostEventCount;
    }

    @Override
    public String toString() {
        return super.toString() + " TCP Profile [rttDelay=" + rttDelay + ", lostEventCount=" + lostEventCount + "]";
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        final int prime = 31;
        // The cast keeps only the low 32 bits of the delay. Delays that differ only in higher bits
        // hash alike, which still agrees with equals.
        result = prime * result + (int) rttDelay;
        result = prime * result + lostEventCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = super.equals(obj);
        // The two TCP fields are checked only when the superclass already reports equal and obj is
        // a TCP profile. Otherwise the superclass verdict stands.
        if (equals && obj instanceof MediatracePerTrafficTcpProfile) {
            MediatracePerTrafficTcpProfile other = (MediatracePerTrafficTcpProfile) obj;
            equals &= rttDelay == other.rttDelay;
            equals &= lostEventCount == other.lostEventCount;
        }
        return equals;
    }
}
