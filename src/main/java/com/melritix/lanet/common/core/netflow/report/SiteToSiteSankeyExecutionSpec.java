/*
 * Wraps a SiteToSiteSankeyRequest as a report execution spec named "Site to Site Sankey";
 * SiteToSiteSankeyExecutionTask reads the request back from it to build its processor.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.rest.requests.SiteToSiteSankeyRequest;

public class SiteToSiteSankeyExecutionSpec implements ReportExecutionSpec<SankeyResult> {
    private final SiteToSiteSankeyRequest request;

    public SiteToSiteSankeyExecutionSpec(SiteToSiteSankeyRequest request) {
        this.request = request;
    }

    public SiteToSiteSankeyRequest getRequest() {
        return request;
    }

    @Override
    public String getName() {
        return "Site to Site Sankey";
    }
}
