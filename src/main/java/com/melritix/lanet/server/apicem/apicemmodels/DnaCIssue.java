package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One assurance issue of DNA Center (/api/assurance/v1/issue). entity is the management IP
 * address of the device the issue was raised for. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnaCIssue {
    private String entity;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return "DnaCIssue{entity='" + entity + "'}";
    }
}
