package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Application ids to query flows for, with optional ISO-8601 start and end instants. A missing
 * id list reads as empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationIdRequest {

    private List<String> ids = new ArrayList<>();
    private String start;
    private String end;

    public ApplicationIdRequest() {
    }

    public ApplicationIdRequest(List<String> ids, String start, String end) {
        setIds(ids);
        this.start = start;
        this.end = end;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids != null ? ids : new ArrayList<>();
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
