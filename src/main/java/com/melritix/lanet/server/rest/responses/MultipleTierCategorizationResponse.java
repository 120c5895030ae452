/*
 * Plain mutable holder for tier categorization responses, with no Jackson creator and no copying.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;

public class MultipleTierCategorizationResponse {

    private List<TierCategorizationResponse> categorizations;

    public MultipleTierCategorizationResponse(List<TierCategorizationResponse> categorizations) {
        // The list reference is kept as given: null stays null, and outside changes show through.
        this.categorizations = categorizations;
    }

    public List<TierCategorizationResponse> getCategorizations() {
        return categorizations;
    }

    public void setCategorizations(List<TierCategorizationResponse> categorizations) {
        this.categorizations = categorizations;
    }
}
