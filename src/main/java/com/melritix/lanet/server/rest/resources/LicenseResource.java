/*
 * Pairs the LiveAction and LiveUx license descriptions into one response object. Both parts are
 * checked with ValidationUtils.checkNull on construction and are exposed through getters.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class LicenseResource {

	/**
	 * The NON_NULL rule on this field covers only liveAction, not liveUx.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private final LiveActionLicenseResource liveAction;
	private final LiveUxLicenseResource liveUx;

	public LicenseResource(LiveActionLicenseResource liveAction, LiveUxLicenseResource liveUx) {
		ValidationUtils.checkNull(liveAction);
		ValidationUtils.checkNull(liveUx);

		this.liveAction = liveAction;
		this.liveUx = liveUx;
	}

	public LiveActionLicenseResource getLiveAction() {
		return liveAction;
	}

	public LiveUxLicenseResource getLiveUx() {
		return liveUx;
	}

}
