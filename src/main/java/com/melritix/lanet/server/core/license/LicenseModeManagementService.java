/*
 * Exposes the current license check result, whether the installation is clean, and switching the
 * license framework type; setLicenseMode can fail with an operation-unavailable or an operation
 * exception.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;

public interface LicenseModeManagementService {	

	public LicenseCheckResult<JProtectionStateProperty> getLicenseCheckResult();

	public boolean isCleanInstallation();

	public void setLicenseMode(final LicenseFrameworkType licenseFrameworkType) throws LicenseOperationUnavailableException, LicenseOperationException;

}
