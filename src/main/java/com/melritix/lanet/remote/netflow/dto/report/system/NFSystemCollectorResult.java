/*
 * Reports whether the NetFlow and sFlow collectors are up, plus each collector's dropped and
 * received packet counts over the base result's start and end times. Derived getters turn those
 * counts into a per-second receive rate and a drop fraction, all computed on each call from the
 * stored fields.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.io.Serializable;

/**
 * system dashboard NetFlow or sFlow collector up command result
 */
public class NFSystemCollectorResult extends AbstractNFSystemTopResult implements Serializable {

    private final boolean isNFCollectorUp;
    private final boolean isSFCollectorUp;
    private final long nfTotalDropped;
    private final long nfTotalReceived;
    private final long sfTotalDropped;
    private final long sfTotalReceived;

    public NFSystemCollectorResult(final long startTime, final long endTime, final boolean isNFCollectorUp, final boolean isSFCollectorUp,
                                   final long nfTotalDropped, final long nfTotalReceived, final long sfTotalDropped, final long sfTotalReceived) {
        super(startTime, endTime);
        this.isNFCollectorUp = isNFCollectorUp;
        this.isSFCollectorUp = isSFCollectorUp;
        this.nfTotalDropped = nfTotalDropped;
        this.nfTotalReceived = nfTotalReceived;
        this.sfTotalDropped = sfTotalDropped;
        this.sfTotalReceived = sfTotalReceived;
    }

    public boolean isIsNFCollectorUp() {
        return isNFCollectorUp;
    }

    public boolean isIsSFCollectorUp() {
        return isSFCollectorUp;
    }

    public long getNfTotalDropped() {
        return nfTotalDropped;
    }

    public long getNfTotalReceived() {
        return nfTotalReceived;
    }

    /**
     * Uses the inherited window, so a 60000 ms window with 3000 packets received yields 50.0 per
     * second.
     */
    public double getNfPacketReceiveRate() {
        return calcReceiveRate(nfTotalReceived, getStartTime(), getEndTime());
    }

    public double getNfTotalDropFraction() {
        double value = 0.0;
        // Guards against division by zero: with nothing received the fraction is 0.0 rather than
        // NaN or Infinity.
        if (0.0 != nfTotalReceived) {
            // Multiplying by 1.0 forces floating-point division; for example, 5 dropped of 200
            // received gives 0.025.
            value = (nfTotalDropped * 1.0) / (nfTotalReceived * 1.0);
        }

        return value;
    }

    public long getSfTotalDropped() {
        return sfTotalDropped;
    }

    public long getSfTotalReceived() {
        return sfTotalReceived;
    }

    public double getSfPacketReceiveRate(){
        return calcReceiveRate(sfTotalReceived, getStartTime(), getEndTime());
    }

    public double getSfTotalDropFraction() {
        double value = 0.0;
        if (0.0 != sfTotalReceived) {
            value = (sfTotalDropped * 1.0) / (sfTotalReceived * 1.0);
        }

        return value;
    }

    /**
     * Converts the millisecond span to seconds before dividing. If endTime equals startTime the
     * divisor is 0.0, so the result is Infinity, or NaN when receivedCount is also 0.
     */
    public static double calcReceiveRate(final long receivedCount, final long startTime, final long endTime) {
        return receivedCount / ((endTime - startTime) / 1000.0);
    }

}
