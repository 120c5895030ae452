/*
 * Wraps the supported log types. Input accepts either supportLogTypeList or supportedLogTypeList,
 * and output uses supportLogTypeList, taken from the getter.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class MultipleLogTypeResponse extends MetadataWrappedResponse {

	private final List<SupportedLogTypeResponse> supportedLogTypeList;

	@JsonCreator
	public MultipleLogTypeResponse(@JsonProperty("supportLogTypeList") @JsonAlias("supportedLogTypeList")
																 List<SupportedLogTypeResponse> supportedLogTypeList) {
		// The list must be non-null and is kept as the caller's own object rather than copied, so
		// later changes to it show in this response.
		ValidationUtils.checkNull(supportedLogTypeList);
		this.supportedLogTypeList = supportedLogTypeList;
	}

	public List<SupportedLogTypeResponse> getSupportLogTypeList() {
		return supportedLogTypeList;
	}
}
