/*
 * Serializable overflow report for one collector: its name, a total and a period drop fraction, a
 * receiving rate and the per-node buffer stats. Getters return the raw doubles or, for display,
 * text from NFFormats.formatDecimalCommas, with fractions scaled to percent first.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;

import java.io.Serializable;

public class NFCollectorOverflowStatus implements Serializable {

    private final String collector;
    private final double totalDropFraction; // Should be in the range of [0,1] inclusive
    private final double periodDropFraction;// Should be in the range of [0,1] inclusive
    private final double receivingRate;
    private final FlowCollectorBufferOverflowStats nodeOverflowStats;

    public NFCollectorOverflowStatus(String collector, double totalDropFraction, double periodDropFraction,
                                     double receivingRate, FlowCollectorBufferOverflowStats nodeOverflowStats) {
        // Only the name and node stats are checked. The doubles are stored unchanged, so keeping
        // the fractions within [0,1] is up to the caller.
        ValidationUtils.checkNull(collector);
        ValidationUtils.checkNull(nodeOverflowStats);

        this.collector = collector;
        this.totalDropFraction = totalDropFraction;
        this.periodDropFraction = periodDropFraction;
        this.receivingRate = receivingRate;
        this.nodeOverflowStats = nodeOverflowStats;
    }

    public String getCollector() {
        return collector;
    }

    public double getTotalDropFraction() {
        return totalDropFraction;
    }

    public double getPeriodDropFraction() {
        return periodDropFraction;
    }

    public String getTotalDropPercent() {
        // A fraction of 0.125 becomes 12.5 before formatting; the exact text depends on NFFormats.
        return NFFormats.formatDecimalCommas(totalDropFraction * 100);
    }

    public String getPeriodDropPercent() {
        return NFFormats.formatDecimalCommas(periodDropFraction * 100);
    }


    /**
     * Any positive total fraction counts as an overflow; zero or a negative value does not.
     */
    public boolean hasEverOverFlowed() {
        return totalDropFraction > 0.0d;
    }

    public boolean hasCurrentFlowed() {
        return periodDropFraction > 0.0d;
    }

    public double getRecievingRate() {
        return receivingRate;
    }

    public String getPacketsPerSecond() {
        return NFFormats.formatDecimalCommas(receivingRate);
    }

    public FlowCollectorBufferOverflowStats getNodeOverflowStats() {
        return nodeOverflowStats;
    }
}
