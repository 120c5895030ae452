/*
 * Builds the search for a double-click on a site chart. The clicked category becomes an
 * entity-site filter unless it names the site already selected for the dashboard.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

import com.melritix.lanet.client.ui.dashboard.combined.NFSiteDirection;

public class SiteDashboardChartClickProcessor extends ChartDoubleClickFlexSearchProcessor {

    private final NFSiteDirection selectedSite;

    public SiteDashboardChartClickProcessor(NFSiteDirection selectedSite) {
        this.selectedSite = selectedSite;
    }

    @Override
    public String processDoubleClick(String category, String series) {
        if (selectedSite != null) {
            // The comparison runs only when a site was selected; with a null selection every
            // category goes to the entity filter.
            if (category.equals(selectedSite.getSite())) {
                // The selected site itself yields no filter
                return "";
            }
        }
        // Placeholder labels still give an empty string here.
        return processSiteEntityFitler(category);
    }
}
