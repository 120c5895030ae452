/*
 * Wraps a list of alert identifier requests so that several can be created or updated in one call.
 * Jackson binds it through the default constructor and setter, and the list stays null when it is
 * absent.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Alert identifiers to create or update in one request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertIdentifierRequests {

    private List<AlertIdentifierRequest> identifiers;

    public AlertIdentifierRequests() {
    }

    public List<AlertIdentifierRequest> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<AlertIdentifierRequest> identifiers) {
        this.identifiers = identifiers;
    }
}
