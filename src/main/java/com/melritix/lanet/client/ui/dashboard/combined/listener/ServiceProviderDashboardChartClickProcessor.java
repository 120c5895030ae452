/*
 * Builds the search for a double-click on a service-provider chart. The clicked category becomes a
 * provider filter, which is combined with " & " with the filter for the optional selected site.
 * The no-argument form omits the site part.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

import com.melritix.lanet.client.ui.dashboard.combined.NFSiteDirection;

public class ServiceProviderDashboardChartClickProcessor extends ChartDoubleClickFlexSearchProcessor {

    private final NFSiteDirection selectedSite;

    public ServiceProviderDashboardChartClickProcessor() {
        this(null);
    }

    public ServiceProviderDashboardChartClickProcessor(NFSiteDirection selectedSite) {
        this.selectedSite = selectedSite;
    }

    @Override
    public String processDoubleClick(String category, String series) {

        // Both parts may be empty. The return order below gives the provider filter alone, the
        // site filter alone, or "site & provider".
        String siteFilter = processSiteFilter(selectedSite);
        String spFilter = processSPFilter(category);

        if (siteFilter.isEmpty()) {
            return spFilter;
        }

        if (spFilter.isEmpty()) {
            return siteFilter;
        }

        return siteFilter + " & " + spFilter;
    }
}
