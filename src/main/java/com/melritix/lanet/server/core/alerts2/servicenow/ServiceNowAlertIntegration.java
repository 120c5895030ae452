/*
 * Holds an incident number and an incident URL, set once in the constructor. It has no setters, so
 * the pair cannot change after construction.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;

public class ServiceNowAlertIntegration {

    private String incidentNumber;
    private String incidentUrl;

    public ServiceNowAlertIntegration(String incidentNumber, String incidentUrl) {
        ValidationUtils.checkAllNull(incidentNumber, incidentUrl);

        this.incidentNumber = incidentNumber;
        this.incidentUrl = incidentUrl;
    }

    public String getIncidentNumber() {
        return incidentNumber;
    }

    public String getIncidentUrl() {
        return incidentUrl;
    }
}
