/*
 * Carries a single invalidIfSpeedMultiplier value for the REST layer, built either directly or
 * from a MiscRequest, from which only that value is read.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.MiscRequest;

import net.jcip.annotations.Immutable;

@Immutable
public class MiscResource {

	private Integer invalidIfSpeedMultiplier;

	public MiscResource(Integer invalidIfSpeedMultiplier) {
		this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
	}

	public MiscResource(MiscRequest miscRequest) {
		// The request is checked with checkNull before its multiplier is read; the multiplier
		// value itself is not checked.
		ValidationUtils.checkNull(miscRequest);
		this.invalidIfSpeedMultiplier = miscRequest.getInvalidIfSpeedMultiplier();
	}

	public Integer getInvalidIfSpeedMultiplier() {
		return invalidIfSpeedMultiplier;
	}
}
