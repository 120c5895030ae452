/*
 * Holds the summary section: an optional chart field, the summary field descriptions and one
 * DetailedSummaryData per aggregation key.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;

import java.util.ArrayList;
import java.util.List;

public class DetailedSummaryGroup {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private InfoElementResponse chartField;
    private List<InfoElementResponse> fields;
    private List<DetailedSummaryData> summaryData;

    public DetailedSummaryGroup() {
        fields = new ArrayList<>();
        summaryData = new ArrayList<>();
    }

    public InfoElementResponse getChartField() {
        return chartField;
    }

    public void setChartField(InfoElementResponse chartField) {
        this.chartField = chartField;
    }

    public List<InfoElementResponse> getFields() {
        return fields;
    }

    public List<DetailedSummaryData> getSummaryData() {
        return summaryData;
    }

    /**
     * Copies the elements into the existing list, so the stored field list is never null.
     */
    public void setSummaryInfo(List<InfoElementResponse> summaryInfoElements) {
        fields.clear();
        fields.addAll(summaryInfoElements);
    }

    /**
     * Clears the old list, then keeps the caller's list itself rather than a copy, so later
     * changes to that list show up here.
     */
    public void setSummaryData(List<DetailedSummaryData> data) {
        this.summaryData.clear();
        this.summaryData = data;
    }
}
