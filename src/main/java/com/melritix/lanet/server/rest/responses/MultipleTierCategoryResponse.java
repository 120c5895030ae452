package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * PoJo to serve as the response object for the Rest tiers category call.
 */
public class MultipleTierCategoryResponse {

    private List<TierCategoryResponse> categories;

    public MultipleTierCategoryResponse(List<TierCategoryResponse> tierResponses) {
        // The caller's list is kept as given, with no copy. Null stays null, and later changes
        // show through.
        this.categories = tierResponses;
    }

    public List<TierCategoryResponse> getCategories() {
        return categories;
    }

    public void setCategories(List<TierCategoryResponse> tierResponses) {
        this.categories = tierResponses;
    }

}
