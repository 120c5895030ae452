/*
 * Carries the filters for an entity summary status query. Jackson creates it with the no-argument
 * constructor and fills it through the setters. Every field is a boxed type, so a property missing
 * from the JSON stays null rather than 0 or false, and readers must handle null.
 */
package com.melritix.lanet.server.rest.requests.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON properties that match no setter are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryEntitySummaryStatusRequest {

    /**
     * No ordering between start and end is enforced here.
     */
    private Long startTimeMillis;
    private Long endTimeMillis;

    private String type;
    private String flexSearch;

    private Long limit;
    private Boolean useSystemName;

    public QueryEntitySummaryStatusRequest(){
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

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Boolean getUseSystemName() {
        return useSystemName;
    }

    public void setUseSystemName(Boolean useSystemName) {
        this.useSystemName = useSystemName;
    }
}
