/*
 * Holds one report run's result state, report info, the parameters used and its results. The list
 * and map fields are final and are filled from copies, and setters only replace their contents.
 * The state can be taken from the first result at construction, but setResults does not recompute
 * it.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportResultResponse.ResultType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@ApiModel(value = "The model to hold the results from running a report")
public class AggregationMultipleResultsResponse<T extends ReportResultResponse> extends MetadataWrappedResponse {

	/**
	 * Stays UNKNOWN when the object is built empty or from an empty result list.
	 */
	private ResultType state = ResultType.UNKNOWN;
	private ReportInfoResponse reportInfo;

	/**
	 * A LinkedHashMap keeps the parameters in the order they were inserted, both when copied in
	 * the constructor and when refilled by setParameters.
	 */
	private final LinkedHashMap<String, String> parameters;
	private final List<T> results;

	public AggregationMultipleResultsResponse() {
		this.reportInfo = null;
		this.parameters = new LinkedHashMap<>();
		this.results = new ArrayList<>();
	}

	public AggregationMultipleResultsResponse(
		ReportInfoResponse reportInfo,
		LinkedHashMap<String, String> aggregationParameters,
		List<T> results) {

		// Only the first result decides the overall state. For example, if the first result
		// reports a failed state and the second a successful one, state is the failed one. A null
		// results list throws a NullPointerException here.
		this.state = results.isEmpty() ? this.state : results.get(0).getState();
		this.reportInfo = reportInfo;
		this.parameters = new LinkedHashMap<>(aggregationParameters);
		this.results = new ArrayList<>(results);
	}

	@ApiModelProperty("Information about the final state of the result (successful, failed, unknown)")
    public ResultType getState() {
        return state;
    }

    public void setState(ResultType state) {
        this.state = state;
    }

    @ApiModelProperty("Information about the report that was ran")
	public ReportInfoResponse getReportInfo() {
		return this.reportInfo;
	}

	public void setReportInfo(ReportInfoResponse reportInfo) {
		this.reportInfo = reportInfo;
	}

	@ApiModelProperty("The parameters used when running this report")
	public LinkedHashMap<String, String> getParameters() {
		// Returns the live map, so changes made through it alter this response.
		return parameters;
	}

	public void setParameters(LinkedHashMap<String, String> params) {
		ValidationUtils.checkNull(params);

		this.parameters.clear();
		this.parameters.putAll(params);
	}

	@ApiModelProperty("A list of the results gathered from running the report")
	public List<T> getResults() {
		return this.results;
	}

	public void setResults(List<T> results) {
		ValidationUtils.checkNull(results);

		// Clearing then refilling keeps the same list instance that getResults has already handed
		// out.
		this.results.clear();
		this.results.addAll(results);
	}
}
