package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An application named in a policy resource. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmPolicyApplication {
    private String id;
    private String appName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
