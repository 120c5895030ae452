/*
 * Carries a list of SdwanPolicyResponse items on top of the MetadataWrappedResponse base; the list
 * is stored by reference, null included, both at construction and by setPolicies.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;

public class SdwanPoliciesResponse extends MetadataWrappedResponse {
    private List<SdwanPolicyResponse> policies;

    public SdwanPoliciesResponse(final List<SdwanPolicyResponse> policies) {
        this.policies = policies;
    }

    public List<SdwanPolicyResponse> getPolicies() {
        return policies;
    }

    public void setPolicies(final List<SdwanPolicyResponse> policies) {
        this.policies = policies;
    }


}
