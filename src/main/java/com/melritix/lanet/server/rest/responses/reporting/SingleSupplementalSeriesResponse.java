package com.melritix.lanet.server.rest.responses.reporting;

import java.util.List;

/**
 * An additional series of a detailed time series: its label, its type's API name, and its
 * [time, value] points.
 */
public class SingleSupplementalSeriesResponse {

    private String label;
    private String type;
    private List<List<Object>> data;

    public SingleSupplementalSeriesResponse() {
    }

    public SingleSupplementalSeriesResponse(String label, String type, List<List<Object>> data) {
        this.label = label;
        this.type = type;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public List<List<Object>> getData() {
        return data;
    }
}
