/*
 * Wraps the full list of autocomplete matches for JSON output under the single key
 * "matchingResults". The list is stored as passed and the getter returns that same reference.
 */
package com.melritix.lanet.server.rest.responses.autocomplete;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class AutocompleteResultsResponse {

    private final List<AutocompleteDeviceWithInterfacesResponse> deviceWithInterfacesResponses;

    public AutocompleteResultsResponse(List<AutocompleteDeviceWithInterfacesResponse> deviceWithInterfacesResponses) {
        // The list is validated before it is stored, and each element serializes as one device
        // with its interfaces.
        ValidationUtils.checkNull(deviceWithInterfacesResponses);
        this.deviceWithInterfacesResponses = deviceWithInterfacesResponses;
    }

    @JsonProperty("matchingResults")
    public List<AutocompleteDeviceWithInterfacesResponse> getMatchingResults() {
        return this.deviceWithInterfacesResponses;
    }
}
