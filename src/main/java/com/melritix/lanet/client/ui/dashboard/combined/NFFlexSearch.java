/*
 * Supplies a flex search string for a report type, given an addCritierian flag.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

public interface NFFlexSearch {
    String getFlexSearchString(ReportTypeDto reportTypeDto, boolean addCritierian);
}
