/*
 * Holds the RTP-specific flow metrics for one mediatrace hop, on top of the shared per-traffic
 * fields that go to the superclass with the type fixed to RTP. Getters convert on read: the byte
 * rate goes through NFUtils, jitter goes from microseconds to milliseconds, and the loss
 * percentage is taken from the device when present or else derived from the lost and expected
 * counts. Equality and hashing extend the superclass's results with the RTP fields. They use the
 * resolved loss percentage, so a null field and a stored value equal to the computed one compare
 * alike.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.lanet.commons.core.netflow.util.NFUtils;

public class MediatracePerTrafficRtpProfile extends MediatracePerTrafficProfile {

    /** Specifies the average byte rate of all media data sent in a flow in bytes per second. */
    private int mediaByteRateAverage;

    /** Specifies the number of media packets observed during flow. */
    private int mediaPacketCount;

    /**
     * Specifies the Interarrival packet jitter in microseconds.
     */
    private int rtpInterarrivalJitterAverage;

    /** Specifies the number of RTP packets lost during flow. */
    private int rtpPacketLost;

    /** Specifies the expected number of packets in RTP flow. */
    private int rtpPacketsExpected;

    /** Specifies the number of RTP packets lost events during the flow. */
    private int rtpPacketLostEventCount;

    /** Specifies the loss percentage of RTP flow. */
    private Double rtpLossPercent;

    public MediatracePerTrafficRtpProfile(long flowSamplingStartTime, boolean lossMeasurementConfidence, boolean mediaStopEventOccurred, int ipPacketDropCount,
            Double ipByteCount, int ipPacketCount, int ipByteRate, int packetDropReason, int ipDscp, int ipTtl, int ipProtocol, int mediaByteRateAverage,
            Double mediaByteCount, int mediaPacketCount, int rtpInterarrivalJitterAverage, int rtpPacketLost, int rtpPacketsExpected, int rtpPacketLostEventCount,
            Double rtpLossPercent, Integer traceRtt, String hopType) {

        // mediaByteCount is passed up to the superclass even though it sits among the RTP
        // arguments. A null rtpLossPercent means the percentage is computed later from the packet
        // counts.
        super(MediatracePerTrafficProfile.Type.RTP, flowSamplingStartTime, lossMeasurementConfidence, mediaStopEventOccurred, ipPacketDropCount, ipByteCount,
                ipPacketCount, ipByteRate, packetDropReason, ipDscp, ipTtl, ipProtocol, mediaByteCount, traceRtt, hopType);
        this.mediaByteRateAverage = mediaByteRateAverage;
        this.mediaPacketCount = mediaPacketCount;
        this.rtpInterarrivalJitterAverage = rtpInterarrivalJitterAverage;
        this.rtpPacketLost = rtpPacketLost;
        this.rtpPacketsExpected = rtpPacketsExpected;
        this.rtpPacketLostEventCount = rtpPacketLostEventCount;
        this.rtpLossPercent = rtpLossPercent;

    }

    public int getMediaByteRateAverage() {
        return mediaByteRateAverage;
    }

    public double getMediaBitRateAverage() {
        // Derived on each call from the stored byte rate. Nothing is cached, so the int field
        // remains the only source.
        return NFUtils.convertBytesRateToBps(mediaByteRateAverage);
    }

    public double getMediaKiloBitRateAverage() {
        return NFUtils.convertBytesRateToKbps(mediaByteRateAverage);
    }

    public int getMediaPacketCount() {
        return mediaPacketCount;
    }

    /**
     * Example: a stored 2500 gives 2.5. Dividing by 1000.0 keeps the fraction that integer
     * division would drop.
     */
    public double getRtpInterarrivalJitterAverage() {
        // Stored in microseconds, return in milliseconds
        return rtpInterarrivalJitterAverage / 1000.0;
    }

    public int getRtpPacketLost() {
        return rtpPacketLost;
    }

    public int getRtpPacketsExpected() {
        return rtpPacketsExpected;
    }

    public int getRtpPacketLostEventCount() {
        return rtpPacketLostEventCount;
    }

    public double getRtpLossPercent() {
        // Return the value provided by the device if exists
        if (rtpLossPercent != null) {
            return rtpLossPercent;
        }
        // Calculate it by ourself
        if (rtpPacketsExpected == 0) {
            return 0.0;
        }
        // The cast comes before the division so the ratio is not truncated to 0. Example: 5 lost
        // of 200 expected gives 0.025 times 100, which is 2.5.
        return (double) rtpPacketLost / rtpPacketsExpected * 100.0;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so jitter appears in microseconds and the loss percentage may
        // print as null, unlike the getters.
        return super.toString() + " RTP Profile [mediaByteRateAvg=" + mediaByteRateAverage + ", mediaPacketCount=" + mediaPacketCount
                + ", rtpInterarrivalJitterAvg=" + rtpInterarrivalJitterAverage + ", rtpPacketLost=" + rtpPacketLost + ", rtpPacketsExpected=" + rtpPacketsExpected
                + ", rtpPacketLostEventsCount=" + rtpPacketLostEventCount + ", rtpLossPercent=" + rtpLossPercent + "]";
    }

    @Override
    public int hashCode() {
        // Chains on the superclass hash with multiplier 31, one field at a time.
        int result = super.hashCode();
        final int prime = 31;
        result = prime * result + mediaByteRateAverage;
        result = prime * result + mediaPacketCount;
        result = prime * result + rtpInterarrivalJitterAverage;
        // Hashes the resolved percentage, not the nullable field, to match what equals compares.
        result = prime * result + Double.valueOf(getRtpLossPercent()).hashCode();
        result = prime * result + rtpPacketLost;
        result = prime * result + rtpPacketLostEventCount;
        result = prime * result + rtpPacketsExpected;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // RTP fields are compared only when the superclass already reports equal and obj is an RTP
        // profile. Otherwise the superclass verdict is returned as is.
        boolean equals = super.equals(obj);
        if (equals && obj instanceof MediatracePerTrafficRtpProfile) {
            MediatracePerTrafficRtpProfile other = (MediatracePerTrafficRtpProfile) obj;
            equals &= mediaByteRateAverage == other.mediaByteRateAverage;
            equals &= mediaPacketCount == other.mediaPacketCount;
            equals &= rtpInterarrivalJitterAverage == other.rtpInterarrivalJitterAverage;
            // Compares the resolved primitive doubles, so a device-given 2.5 matches a value
            // computed from 5 of 200.
            equals &= this.getRtpLossPercent() == other.getRtpLossPercent();
            equals &= rtpPacketLost == other.rtpPacketLost;
            equals &= rtpPacketLostEventCount == other.rtpPacketLostEventCount;
            equals &= rtpPacketsExpected == other.rtpPacketsExpected;
        }
        return equals;
    }

    public static MediatracePerTrafficRtpProfile makeTest(int i) {
        // Every int argument is i and every Double is 0.0. Because rtpLossPercent is a non-null
        // 0.0, getRtpLossPercent returns 0.0 rather than computing i of i expected, which would be
        // 100.
        MediatracePerTrafficRtpProfile mediatracePerTrafficRttpProfile = new MediatracePerTrafficRtpProfile(System.currentTimeMillis(), true, false, i, 0.0, i,
                i, i, i, i, i, i, 0.0, i, i, i, i, i, 0.0, 0, "Medianet");
        return mediatracePerTrafficRttpProfile;
    }
}
