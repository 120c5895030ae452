/*
 * Adds a flag to a license check result that tells whether the license is staged. Every other
 * value is forwarded to LicenseCheckResult, either from explicit arguments or, in the second
 * constructor, read from an existing result through its getters.
 */
package com.melritix.lanet.commons.core.license;

import java.util.Map;
import java.util.Set;

/**
 * License check result that also tells whether the license is staged.
 */
public class LicenseModeCheckResult<T extends Enum<T>> extends LicenseCheckResult<T> {

	/**
	 * Indicates if the license is a staged license.
	 */
	private final boolean stagedLicense;

	public LicenseModeCheckResult(LicenseState licenseState, Set<LicenseStateOkWarning> licenseStateOkWarnings,
		Set<LicenseStateFailureCause> licenseStateFailureCauses, Map<T, Object> stateProperties,
		LicenseFeatures licenseFeatures, LicenseMiscProperties licenseMiscProperties, LiveUxLicenseProperties uxLicenseProperties,
		boolean stagedLicense) {

		super(licenseState, licenseStateOkWarnings, licenseStateFailureCauses, stateProperties, licenseFeatures, licenseMiscProperties,
			uxLicenseProperties);

		this.stagedLicense = stagedLicense;
	}

	/**
	 * Builds a copy of an existing result through its getters, so the new object carries the same
	 * state, warnings, failure causes, properties, features and UX properties, plus the staged
	 * flag.
	 */
	public LicenseModeCheckResult(LicenseCheckResult<T> licenseCheckResult, boolean isStagedLicense) {
		this(licenseCheckResult.getLicenseState(), licenseCheckResult.getLicenseOkWarnings(),
			licenseCheckResult.getLicenseFailureCauses(), licenseCheckResult.getStateProperties(), licenseCheckResult.getLicenseFeatures(),
			licenseCheckResult.getLicenseMiscProperties(), licenseCheckResult.getUxLicenseProperties(),
			isStagedLicense);
	}

	public boolean isStagedLicense() {
		return stagedLicense;
	}
}
