/*
 * Builds the search for a double-click on a DSCP chart. The clicked category is an
 * application-group name, which is turned into DSCP terms joined by " | ". These terms are then
 * combined with " & " with the filter for the optional selected site. When services are given but
 * no site is selected, only the DSCP part is produced.
 */
package com.melritix.lanet.client.ui.dashboard.combined.listener;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.NFSiteDirection;

import java.util.Set;
import java.util.stream.Collectors;

public class DscpDashboardChartClickProcessor extends ChartDoubleClickFlexSearchProcessor {

    private final NFSiteDirection selectedSite;

    public DscpDashboardChartClickProcessor(ClientServices services) {
        this(services, null);
    }

    public DscpDashboardChartClickProcessor(ClientServices services, NFSiteDirection selectedSite) {
        super(services);
        this.selectedSite = selectedSite;
    }


    @Override
    public String processDoubleClick(String category, String series) {
        Set<String> appFilters = processApplicationFilter(category);
        // Joins the terms in set iteration order, for example "dscp=10 | dscp=46"; an empty set
        // gives "".
        String appFilter = appFilters.stream().collect(Collectors.joining(" | "));

        String siteFilter = processSiteFilter(selectedSite);
        // Parentheses keep the alternatives grouped under the site condition, giving "site &
        // (dscp=10 | dscp=46)". One term, or no site filter, needs no parentheses.
        if (appFilters.size() > 1 && !siteFilter.isEmpty()) {
            appFilter = "(" + appFilter + ")";
        }

        if (siteFilter.isEmpty()) {
            return appFilter;
        }

        if (appFilter.isEmpty()) {
            return siteFilter;
        }

        return siteFilter + " & " + appFilter;
    }
}
