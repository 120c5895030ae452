package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of applications. The given list is copied; null gives an empty list.
 */
public class MultiApplicationsResponse extends MetadataWrappedResponse {

    private final List<ApplicationResponse> applications;

    public MultiApplicationsResponse(List<ApplicationResponse> applications) {
        this.applications = applications == null ? new ArrayList<>() : new ArrayList<>(applications);
    }

    public List<ApplicationResponse> getApplications() {
        return applications;
    }
}
