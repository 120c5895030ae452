/*
 * Pairs an AVG, PEAK or COUNT key with a TotalDataSortBy value through the generic widget pivot
 * pair.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

public class Pfrv3DashboardPivotPair extends DashboardWidgetPivotPair<Pfrv3DashboardPivotPair.PfrWidgetPivots> {

    public enum PfrWidgetPivots {

        AVG, PEAK, COUNT

    }

    public Pfrv3DashboardPivotPair(PfrWidgetPivots pivotKey, TotalDataSortBy pivotValue) {
        super(pivotKey, pivotValue);
    }
}
