/*
 * Jackson-bound wrapper around a list of policy applications. The list reference is stored and
 * returned as given, and it stays null when the key is absent.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmPolicyResource {
    private List<ApicEmPolicyApplication> applications;

    public List<ApicEmPolicyApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<ApicEmPolicyApplication> applications) {
        this.applications = applications;
    }
}
