/*
 * Jackson-mapped request body that carries a list of report requests to run, plus an optional view
 * name, ticket id and fast-lane flag; each property is read and written under the JSON name given
 * in its annotations.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "The JSON body request for running flow reports")
public class FlowExecutionRequest {

    /**
     * Starts as an empty list, so a body without "requests" yields an empty list rather than null,
     * unless the setter is later given null.
     */
    private List<ReportExecutionRequest> requests = new ArrayList<ReportExecutionRequest>();

    private String viewType;

    private String ticket;

    /**
     * A Boolean rather than a boolean, so an absent value stays null; it is hidden from the
     * generated API docs but still bound from JSON.
     */
    private Boolean useFastLane;

    public FlowExecutionRequest() {
    }

    public FlowExecutionRequest(List<ReportExecutionRequest> requests) {
        this();
        // Copies the given elements into this object's own list, so later changes to the caller's
        // list are not seen here.
        this.requests.addAll(requests);
    }

    @ApiModelProperty(value = "A list of single report requests", required = true)
    @JsonProperty("requests")
    public List<ReportExecutionRequest> getRequests() {
        return requests;
    }

    @JsonProperty("requests")
    public void setRequests(List<ReportExecutionRequest> requests) {
        // Replaces the list reference itself, so unlike the constructor this shares the caller's
        // list.
        this.requests = requests;
    }

    @ApiModelProperty(value = "The view/format of the data that was queried",
            allowableValues = "basic,detailed",
            required = false)
    @JsonProperty("view")
    public String getViewType() {
        return viewType;
    }

    /**
     * Bound to the JSON key "view", not "viewType".
     */
    @JsonProperty("view")
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @ApiModelProperty(value = "The ticket id for this particular request for running a report",
            required = false)
    @JsonProperty("ticket")
    public String getTicket() {
        return ticket;
    }

    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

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
