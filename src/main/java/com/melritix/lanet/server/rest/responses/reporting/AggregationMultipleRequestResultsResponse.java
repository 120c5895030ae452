/*
 * Carries the view type plus a list of per-report result responses. The list field is final and
 * owned by this object, so callers mutate it through the live getter or replace its contents with
 * the setter.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "The model to hold the results from running one or more reports")
public class AggregationMultipleRequestResultsResponse<T extends AggregationDataResponse> extends MetadataWrappedResponse {

	private String viewType;
	private final List<AggregationMultipleResultsResponse<?>> responses;

	public AggregationMultipleRequestResultsResponse() {
		responses = new ArrayList<>();
	}

	public AggregationMultipleRequestResultsResponse(List<AggregationMultipleResultsResponse<?>> responses) {
	    // Copies the given elements into a fresh list, so later changes to the caller's list are
	    // not seen here.
	    this.responses = new ArrayList<>();
	    this.responses.addAll(responses);
    }

	public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public List<AggregationMultipleResultsResponse<?>> getResponses() {
        return responses;
    }

	public void setResponses(List<AggregationMultipleResultsResponse<?>> responses) {
		ValidationUtils.checkNull(responses);

		// Contents are replaced in place, never the list itself, so a reference from getResponses
		// stays current.
		this.responses.clear();
		this.responses.addAll(responses);
	}
}
