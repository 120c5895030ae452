/*
 * Holds packet counts for the most recent period and since start (received and dropped), together
 * with the period length, and derives drop ratios and a receive rate from them. Instances never
 * change after construction. newAggregatedInstance merges several statuses into one by summing
 * every count and every period. The constructor ties the period to the last-period counts.
 */
package com.melritix.lanet.server.core.tech.netflow.collector;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Represents current state of the UPD packet reception queue.
 */
@Immutable
public final class PacketQueueStatus
        implements Serializable
{
    private final long lastPeriodReceivedCount;
    private final long lastPeriodDroppedCount;

    private final long totalReceivedCount;
    private final long totalDroppedCount;

    private final Duration period;

    public PacketQueueStatus(
            long lastPeriodReceivedCount,
            long lastPeriodDroppedCount,
            long totalReceivedCount,
            long totalDroppedCount,
            Duration period)
    {
        ValidationUtils.checkNull(period);
        // A zero period is accepted only when both last-period counts are zero; for example,
        // aggregating an empty collection gives all counts 0 with Duration.ZERO and passes this
        // check.
        if (period.isZero() && (lastPeriodReceivedCount != 0 || lastPeriodDroppedCount != 0)) {
            throw new IllegalArgumentException("Duration must be non-zero if packets were received.");
        }

        this.lastPeriodReceivedCount = lastPeriodReceivedCount;
        this.lastPeriodDroppedCount = lastPeriodDroppedCount;
        this.totalReceivedCount = totalReceivedCount;
        this.totalDroppedCount = totalDroppedCount;
        this.period = period;
    }

    public long getTotalReceived()
    {
        return totalReceivedCount;
    }

    public long getTotalDropped()
    {
        return totalDroppedCount;
    }

    /**
     * Gives the dropped share of all packets seen; 900 received and 100 dropped gives 100 / 1000 =
     * 0.1. When both counts are zero it returns 0 instead of computing 0.0 / 0.
     */
    public double getTotalDropRatio()
    {
        long totalCount = totalReceivedCount + totalDroppedCount;
        return totalCount != 0 ? ((double) totalDroppedCount) / totalCount : 0;
    }

    public double getLastPeriodDropRatio()
    {
        long lastPeriodCount = lastPeriodReceivedCount + lastPeriodDroppedCount;
        return lastPeriodCount != 0 ? ((double) lastPeriodDroppedCount) / lastPeriodCount : 0;
    }

    /**
     * Gives packets received per second, using the period's milliseconds divided by 1000; 5000
     * packets over 2500 ms gives 5000 / 2.5 = 2000.0. With nothing received it returns 0 without
     * reading the period.
     */
    public double getLastPeriodReceiveRate()
    {
        return (lastPeriodReceivedCount == 0) ? 0 : lastPeriodReceivedCount / ((double) period.toMillis() / 1000);
    }

    /**
     * The combined period is the sum of all periods, not their span. Two statuses of 10 s each
     * give 20 s, so the rate divides the combined receipts by 20 s.
     */
    public static PacketQueueStatus newAggregatedInstance(Collection<PacketQueueStatus> statuses)
    {
        long lastPeriodReceivedCount = 0;
        long lastPeriodDroppedCount = 0;

        long totalReceivedCount = 0;
        long totalDroppedCount = 0;

        Duration totalPeriod = Duration.ZERO;

        for (PacketQueueStatus status : statuses) {
            lastPeriodReceivedCount += status.lastPeriodReceivedCount;
            lastPeriodDroppedCount += status.lastPeriodDroppedCount;
            totalReceivedCount += status.totalReceivedCount;
            totalDroppedCount += status.totalDroppedCount;
            totalPeriod = totalPeriod.plus(status.period);
        }

        return new PacketQueueStatus(
                lastPeriodReceivedCount,
                lastPeriodDroppedCount,
                totalReceivedCount,
                totalDroppedCount,
                totalPeriod);
    }

    /**
     * Ratios are scaled to percentages and printed unrounded through the %s conversion of a
     * double.
     */
    @Override
    public String toString()
    {
        return String.format(
                "Dropped Percentage %s\nDropped in period %s\n",
                getTotalDropRatio() * 100,
                getLastPeriodDropRatio() * 100);
    }
}
