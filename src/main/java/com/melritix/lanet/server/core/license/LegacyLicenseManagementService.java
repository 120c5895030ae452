package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseModeCheckResult;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseActivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.UnsupportedLicenseOperationException;

import java.io.IOException;
import java.util.List;

/**
 * Contract for the JProtection-based license operations. Each operation that changes license state
 * returns the status as it stands right after the change, so callers can refresh without a
 * separate getLicenseStatus call. NoLicenseOperationException means nothing was done.
 * LicenseOperationUnavailableException means license checking itself became unavailable, so
 * callers should treat the two differently. onlineActivate, offlineDeactivate, onlineDeactivate
 * and installBundledLicense do not declare NoLicenseOperationException, so those calls cannot
 * report "nothing done" that way. The two info getters take a refresh flag that selects between a
 * cached and a regenerated result.
 */
public interface LegacyLicenseManagementService {

	/**
	 * Returns the current license status.
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> getLicenseStatus()
			throws LicenseOperationException;

	/**
	 * Returns true if an uncommitted license file is available for processing.
	 */
	boolean hasStagedLicense()
			throws IOException;

	/**
	 * Apply a staged license and returns a JProtection license status just after the operation
	 * @throws com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException if nothing was applied (e.g. file not found)
	 * @throws com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException if operation resulted in unavailability of license checking
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> applyStagedLicense()
			throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Delete the applied license and returns a JProtection license status just after the operation
	 * @throws com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException if nothing was deleted (e.g. file not found)
	 * @throws com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException if operation resulted in unavailability of license checking
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> deleteLicense()
			throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Installs a new license (overriding any previous one) and returns a JProtection license status just after the operation
	 * @throws com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException if nothing was installed (invalid license content)
	 * @throws com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException if operation resulted in unavailability of license checking
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> installLicense(byte[] licenseXmlContent)
			throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Installs the bundled license (overriding any previous one), if available, and returns a JProtection license status just after the operation
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> installBundledLicense()
			throws UnsupportedLicenseOperationException, LicenseOperationUnavailableException, LicenseOperationException;

	/**
	 * Saves license contact information and returns a status. To obtain the latest saved contact information, call {@link #getOfflineActivationInfo} with "refresh" set to
	 * true.
	 */
	LicenseContactInfo.ValidationIssues saveLicenseContactInfo(LicenseContactInfo licenseContactInfo)
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Returns a copy of the Activation Information Template file in raw form
	 */
	LicenseActivationInfo getOfflineActivationInfo(boolean refresh)
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Offline-activates the software with a signed activation response.
	 * @throws LicenseOperationException If an error occurs processing the offline activation request.
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> offlineActivate(byte[] offlineActivationReponse)
			throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Requests online activation.
	 * @throws LicenseOperationException If an error occurs processing the online activation request.
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> onlineActivate()
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Returns the deactivation information for offline deactivation.
	 * @throws LicenseOperationException If an error occurs processing the offline deactivation request.
	 */
	LicenseDeactivationReactivationInfo getOfflineDeactivationInfo(boolean refresh)
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Offline-deactivates the software.
	 * @throws LicenseOperationException If an error occurs processing the offline deactivation request.
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> offlineDeactivate()
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;

	/**
	 * Online-deactivates the software.
	 * @throws LicenseOperationException If an error occurs processing the online deactivation request.
	 */
	List<LicenseModeCheckResult<JProtectionStateProperty>> onlineDeactivate()
			throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException;
}
