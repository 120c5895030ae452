/*
 * Mutable parameter bag for a topology query: a ticket, an integer id, start and end times, an
 * optional FlexSearchRequest, a status flag and an OtherAggregationRequest. It can be filled field
 * by field through setters or all at once by the seven-argument constructor, which does no
 * validation.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;

public class TopologyRequest {

    private String ticket;
    /**
     * Primitive int, so an unset id reads as 0, while every other field reads as null until
     * assigned.
     */
    private int id;
    private Long startTime;
    private Long endTime;
    private FlexSearchRequest flexSearch;
    /**
     * Because the field is named getStatus, its bean accessors become getGetStatus and
     * setGetStatus, which Jackson maps to a property called "getStatus".
     */
    private Boolean getStatus;
    private OtherAggregationRequest otherAggregation;

    public TopologyRequest() {
    }

    public TopologyRequest(String ticket, int id, Long startTime, Long endTime, FlexSearchRequest flexSearch, Boolean getStatus, OtherAggregationRequest otherAggregation) {
        this.ticket = ticket;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.flexSearch = flexSearch;
        this.getStatus = getStatus;
        this.otherAggregation = otherAggregation;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public FlexSearchRequest getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(FlexSearchRequest flexSearch) {
        this.flexSearch = flexSearch;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Boolean getGetStatus() {
        return getStatus;
    }

    public void setGetStatus(Boolean getStatus) {
        this.getStatus = getStatus;
    }

    public OtherAggregationRequest getOtherAggregation() {
        return otherAggregation;
    }

    public void setOtherAggregation(OtherAggregationRequest otherAggregation) {
        this.otherAggregation = otherAggregation;
    }

    @Override
    public String toString() {
        // Concatenates all seven fields: nulls print as "null", the nested requests appear through
        // their own toString, and the ticket is included as it stands.
        return "TopologyRequest{" + "ticket='" + ticket + '\'' + ", id=" + id + ", startTime=" + startTime + ", endTime=" + endTime + ", flexSearch=" + flexSearch + ", getStatus=" + getStatus + ", otherAggregation=" + otherAggregation + '}';
    }
}
