/*
 * Carries a list of filter values with response metadata.
 */
package com.melritix.lanet.server.rest.responses.filter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class FilterValuesResponse extends MetadataWrappedResponse {

    /**
     * ALWAYS makes Jackson write the "values" key even when the list is null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private List<FilterValueResponse> values;

    /**
     * The list is copied, so later changes to the caller's list do not reach this response.
     */
    public FilterValuesResponse(List<FilterValueResponse> values) {
        ValidationUtils.checkNull(values);
        this.values = new ArrayList<>(values);
    }

    /**
     * Leaves values null; this is the no-argument constructor Jackson needs before it calls
     * setValues.
     */
    public FilterValuesResponse() { }

    public List<FilterValueResponse> getValues() {
        return values;
    }

    /**
     * Unlike the constructor, the setter stores the given list itself without copying it.
     */
    public void setValues(List<FilterValueResponse> values) {
        this.values = values;
    }
}
