/*
 * Builds the search for a double-click on a site performance chart. The clicked category becomes
 * an entity-site filter, which is combined with " & " with the direction-aware filter for the
 * selected site. Either part alone is returned when the other is empty.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

import com.melritix.lanet.client.ui.dashboard.combined.NFSiteDirection;

public class SitePerformanceChartClickProcessor extends ChartDoubleClickFlexSearchProcessor {

    private final NFSiteDirection selectedSite;

    public SitePerformanceChartClickProcessor(NFSiteDirection selectedSite) {
        this.selectedSite = selectedSite;
    }

    @Override
    public String processDoubleClick(String category, String series) {

        // Both filters are computed first; placeholder categories and an absent or "All Sites"
        // selection each leave their part empty.
        String siteEntityFitler = processSiteEntityFitler(category);
        String siteFilter = processSiteFilter(selectedSite);

        if (siteFilter.isEmpty()) {
            return siteEntityFitler;
        }

        if (siteEntityFitler.isEmpty()) {
            return siteFilter;
        }

        return siteFilter + " & " + siteEntityFitler;
    }
}
