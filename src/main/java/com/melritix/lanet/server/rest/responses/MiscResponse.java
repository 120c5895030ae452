/*
 * Carries one optional Integer multiplier, taken either directly or from a MiscResource.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.MiscResource;

public class MiscResponse extends MetadataWrappedResponse {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer invalidIfSpeedMultiplier;

	/**
	 * Accepts null, and a null value leaves the key out of the JSON because of NON_NULL.
	 */
	public MiscResponse(Integer invalidIfSpeedMultiplier) {
		this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
	}

	public MiscResponse(MiscResource miscResource) {
		// Unlike the Integer constructor, this one requires a resource, which is checked before
		// its value is read.
		ValidationUtils.checkNull(miscResource);
		this.invalidIfSpeedMultiplier = miscResource.getInvalidIfSpeedMultiplier();
	}

	public Integer getInvalidIfSpeedMultiplier() {
		return this.invalidIfSpeedMultiplier;
	}
}
