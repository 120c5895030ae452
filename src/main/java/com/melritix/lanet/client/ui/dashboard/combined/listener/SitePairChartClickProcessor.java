/*
 * Passes a double-clicked "source to destination" category straight to the site-pair filter
 * builder.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

public class SitePairChartClickProcessor extends ChartDoubleClickFlexSearchProcessor {

    public SitePairChartClickProcessor() {
    }

    @Override
    public String processDoubleClick(String category, String series) {

        return processSitePairFilter(category);
    }
}
