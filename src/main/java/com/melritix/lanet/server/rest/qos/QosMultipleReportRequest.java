/*
 * Holds the JSON body used to run several QoS reports in one call: a list of single report
 * requests plus optional view, ticket and fast-lane values. Jackson binds each value through its
 * annotated getter and setter pair.
 */
package com.melritix.lanet.server.rest.qos;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel
public class QosMultipleReportRequest {
    /**
     * Starts as an empty list, so a body without "requests" reads as empty. setRequests replaces
     * the reference with whatever is supplied, including an explicit null.
     */
    private List<QosSingleReportRequest> requests = new ArrayList<>();
    private String viewType;
    private String ticket;
    private Boolean useFastLane;

    public QosMultipleReportRequest() {
    }

    /**
     * Copies the elements into this object's own list, so later changes to the argument list are
     * not seen here. A null argument makes addAll throw.
     */
    public QosMultipleReportRequest(List<QosSingleReportRequest> requests) {
        this();
        this.requests.addAll(requests);
    }

    @ApiModelProperty(value = "A list of single report requests", required = true)
    @JsonProperty("requests")
    public List<QosSingleReportRequest> getRequests() {
        return requests;
    }

    @JsonProperty("requests")
    public void setRequests(List<QosSingleReportRequest> requests) {
        this.requests = requests;
    }

    /**
     * The JSON and documented name is "view" rather than the field name. Swagger advertises basic
     * and detailed, but this class stores any string given.
     */
    @ApiModelProperty(value = "The view/format of the data that was queried", allowableValues = "basic,detailed", required = false)
    @JsonProperty("view")
    public String getViewType() {
        return viewType;
    }

    @JsonProperty("view")
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @ApiModelProperty(value = "The ticket id for this particular request for running a report", required = false)
    @JsonProperty("ticket")
    public String getTicket() {
        return ticket;
    }

    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Hidden from the Swagger model but still bound to JSON as "useFastLane". The wrapper type
     * stays null when the property is absent.
     */
    @ApiModelProperty(hidden = true)
    @JsonProperty("useFastLane")
    public Boolean getUseFastLane() {
        return useFastLane;
    }

    @JsonProperty("useFastLane")
    public void setUseFastLane(Boolean useFastLane) {
        this.useFastLane = useFastLane;
    }
}
