package com.melritix.lanet.server.rest.responses.reporting;

/**
 * A successful report result: the result set's name and its y axis label, with the data added
 * by the basic or detailed view.
 */
public abstract class AggregationDataResponse extends ReportResultResponse {

    private String name;
    private String yAxisLabel;

    protected AggregationDataResponse() {
        super(ResultType.SUCCESS);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public void setyAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }
}
