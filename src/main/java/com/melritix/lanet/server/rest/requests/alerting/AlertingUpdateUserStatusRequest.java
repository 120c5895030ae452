package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user status to give an alert, as an AlertUserStatus constant name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertingUpdateUserStatusRequest {

    private String userStatus;

    public AlertingUpdateUserStatusRequest() {
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
