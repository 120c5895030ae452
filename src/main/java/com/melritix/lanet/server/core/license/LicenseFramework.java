/*
 * Defines a license-checking backend that reports its framework type, checks the license state for
 * a named check source, and returns a result typed by the enum T of its state properties.
 * Registered check listeners can be added and removed. It also records, per license number,
 * whether the trial, maintenance-expiry and license-expiry notices have been given.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;

public interface LicenseFramework<T extends Enum<T>> {

	public LicenseFrameworkType getType();

	public LicenseCheckResult<T> checkLicenseState(final String checkSource);

	public void addLicenseCheckListener(final LicenseCheckListener<T> licenseCheckListener);

	public void removeLicenseCheckListener(final LicenseCheckListener<T> licenseCheckListener);

	public void shutDown();
	
	public boolean hasSlmTrialLicenseNoticeBeenGiven(final String licenseNumber);
	
	public void setSlmTrialLicenseNoticeGiven(final String licenseNumber, boolean wasGiven);
	
	public boolean hasMaintenanceExpirationNoticeBeenGiven(final String licenseNumber);
	
	public void setMaintenanceExpirationNoticeGiven(final String licenseNumber, boolean wasGiven);
	
	public boolean hasSlmMaintenanceExpirationNoticeBeenGiven(final String licenseNumber);
	
	public void setSlmMaintenanceExpirationNoticeGiven(final String licenseNumber, boolean wasGiven);

	public boolean hasSlmLicenseExpirationNoticeBeenGiven(final String licenseNumber);

	public void setSlmLicenseExpirationNoticeGiven(final String licenseNumber, boolean wasGiven);
}
