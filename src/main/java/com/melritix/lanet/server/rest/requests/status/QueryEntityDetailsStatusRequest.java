package com.melritix.lanet.server.rest.requests.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.rest.status.StatusEntityIdPojo;

import java.util.List;

/**
 * Query for the detailed status of entities of one status type: optionally limited to the listed
 * entities and a time range (epoch millis), with at most alertLimit alerts per entity. Boxed fields
 * stay null when absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryEntityDetailsStatusRequest {

    private Long startTimeMillis;
    private Long endTimeMillis;
    private String type;
    private List<StatusEntityIdPojo> filter;
    private Long alertLimit;

    public QueryEntityDetailsStatusRequest() {
    }

    public Long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(Long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public Long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(Long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<StatusEntityIdPojo> getFilter() {
        return filter;
    }

    public void setFilter(List<StatusEntityIdPojo> filter) {
        this.filter = filter;
    }

    public Long getAlertLimit() {
        return alertLimit;
    }

    public void setAlertLimit(Long alertLimit) {
        this.alertLimit = alertLimit;
    }
}
