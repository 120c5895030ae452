/*
 * Adds a y-axis label to the summary data inherited from DetailedSummaryGroup for system
 * statistics results.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.server.rest.responses.reporting.DetailedSummaryGroup;

public class SystemStatisticsResultData extends DetailedSummaryGroup {
    private String yAxisLabel;

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

}
