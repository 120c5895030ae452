/*
 * Holds the time series section: the series field description, one DetailedTimeSeriesData per key,
 * and optional total and supplemental series that Jackson omits while null.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;

import java.util.ArrayList;
import java.util.List;

public class DetailedTimeSeriesGroup {
    /**
     * Set by either setSeriesInfo or setField, which make the same assignment.
     */
    private InfoElementResponse field;
    private List<DetailedTimeSeriesData> seriesData;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<List<Object>> totalData;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<SingleSupplementalSeriesResponse> additionalData;

    public DetailedTimeSeriesGroup() {
        seriesData = new ArrayList<>();
    }

    public InfoElementResponse getField() {
        return field;
    }

    public void setSeriesInfo(InfoElementResponse field) {
        this.field = field;
    }

    public List<DetailedTimeSeriesData> getSeriesData() {
        return seriesData;
    }

    /**
     * Copies into the existing list, so seriesData is never null after construction.
     */
    public void setSeriesData(List<DetailedTimeSeriesData> seriesData) {
        this.seriesData.clear();
        this.seriesData.addAll(seriesData);
    }

    public List<List<Object>> getTotalData() {
        return totalData;
    }

    /**
     * Appends rather than replaces: the list is created on the first call and later calls add
     * after it, so two calls with 3 and 2 points leave 5. The argument goes through
     * ValidationUtils.checkNull first.
     */
    public void setTotalData(List<List<Object>> totalData) {
        ValidationUtils.checkNull(totalData);
        if (this.totalData == null) {
            this.totalData = new ArrayList<>();
        }
        this.totalData.addAll(totalData);
    }

    public void setField(InfoElementResponse field) {
        this.field = field;
    }

    public List<SingleSupplementalSeriesResponse> getAdditionalData() {
        return additionalData;
    }

    /**
     * Keeps the caller's list without copying; a null value leaves the field out of the JSON.
     */
    public void setAdditionalData(List<SingleSupplementalSeriesResponse> additionalData) {
        this.additionalData = additionalData;
    }
}
