/*
 * Carries a list of basic filters with response metadata.
 */
package com.melritix.lanet.server.rest.responses.filter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleBasicFiltersResponse extends MetadataWrappedResponse {

    /**
     * With ALWAYS, the "filters" key is written even when the list is null, such as after the
     * no-argument constructor.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private List<SingleBasicFilterResponse> filters;

    /**
     * A copy is stored, so the caller's list and this response can change independently.
     */
    public MultipleBasicFiltersResponse(List<SingleBasicFilterResponse> filters) {
        ValidationUtils.checkNull(filters);
        this.filters = new ArrayList<>(filters);
    }

    /**
     * The no-argument constructor Jackson uses before setFilters; filters stays null until then.
     */
    public MultipleBasicFiltersResponse() { }

    public List<SingleBasicFilterResponse> getFilters() {
        return filters;
    }

    /**
     * The setter keeps the passed list itself, not a copy as the constructor does.
     */
    public void setFilters(List<SingleBasicFilterResponse> filters) {
        this.filters = filters;
    }
}
