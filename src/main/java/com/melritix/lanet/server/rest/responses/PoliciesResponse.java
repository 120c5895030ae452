/*
 * Holds the list by reference. The no-argument constructor leaves policies null, and no setter is
 * declared.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * Wraps the APIC-EM policy list as given.
 */
public class PoliciesResponse extends MetadataWrappedResponse {

    private List<PolicyResponse> policies;

    public PoliciesResponse() {
    }

    public PoliciesResponse(List<PolicyResponse> policies) {
        this.policies = policies;
    }

    public List<PolicyResponse> getPolicies() {
        return policies;
    }
}
