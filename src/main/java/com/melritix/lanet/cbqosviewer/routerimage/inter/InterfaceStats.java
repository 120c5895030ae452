/*
 * Abstract statistics object for an interface that always holds an InterfaceSummaryStats: the
 * constructor creates one for the same instance identifier and the setter refuses null, so
 * getSummaryStats never returns null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;

public abstract class InterfaceStats extends RouterStatsObject {

    private InterfaceSummaryStats summaryStats;

    public InterfaceStats(InstanceIdentifier instanceIdentifier) {
        super(instanceIdentifier);
        summaryStats = new InterfaceSummaryStats(instanceIdentifier);
    }

    /**
     * @return the summaryStats
     */
    public InterfaceSummaryStats getSummaryStats() {
        return summaryStats;
    }

    /**
     * @param stats the summaryStats to set
     */
    public void setSummaryStats(InterfaceSummaryStats stats) {
        // Rejecting null keeps that guarantee.
        if (stats == null) {
            throw new IllegalArgumentException("stats is null");
        }
        summaryStats = stats;
    }

}
