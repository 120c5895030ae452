package com.melritix.lanet.server.core.alerts2.servicenow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A ServiceNow user (a sys_user row) parsed from a JSON response; the integration user's sys_id is
 * set as the closing user of incidents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceNowUser {
    @JsonProperty("sys_id")
    private String sysId;

    @JsonProperty("user_name")
    private String userName;

    public String getSysId() {
        return sysId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "ServiceNowUser{sysId='" + sysId + "', userName='" + userName + "'}";
    }
}
