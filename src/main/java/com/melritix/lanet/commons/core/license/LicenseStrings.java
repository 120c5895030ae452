/*
 * Holds user-facing license message strings and one method that turns a set of license failure
 * causes into a short reason fragment. The method checks the causes in a fixed priority order and
 * returns the text for the first one present. Its results, like the *_SHUTDOWN_REASON fields, are
 * lowercase with no final period, so they can be embedded in a longer sentence.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

/*
 * Contains all strings that can be used by the UIs at any level.
 */
public class LicenseStrings
{
	/*
	 * Private constructor to avoid instanciation.
	 */
	private LicenseStrings()
	{
	}

	// ---------------------------------------------------------------------
	// Public Static Constants
	// ---------------------------------------------------------------------

	public static final String COMPANY_NAME = "Example Corp";

	public static final String CONTACT_URL = "http://www.vendor.example/contact-us";

	// ---------------------------------------------------------------------
	// Public Static Fields
	// ---------------------------------------------------------------------

	public static String LICENSE_CORRUPT_MSG = "The license file is corrupt. Contact " + COMPANY_NAME
			+ " at " + CONTACT_URL + " to obtain a new license file.";

	/**
	 * Same wording as LICENSE_CORRUPT_MSG but starts lowercase and has no trailing period,
	 * matching the other shutdown-reason fragments.
	 */
	public static String LICESE_CORRUPT_SHUTDOWN_REASON = "the installed license file is corrupt. Contact "
			+ COMPANY_NAME
			+ " at "
			+ CONTACT_URL
			+ " to obtain a new license file";

	public static String LICENSE_MISCONFIGURED_MSG = "The license is misconfigured. Contact "
			+ COMPANY_NAME
			+ " at "
			+ CONTACT_URL
			+ " to obtain a new license file.";

	public static String LICENSE_MISCONFIGURED_SHUTDOWN_REASON = "the installed license is misconfigured. Contact "
			+ COMPANY_NAME + " at " + CONTACT_URL + " to obtain a new license file";

	public static String LICENSE_MAINTENANCE_EXPIRED_MSG = "Your maintenance has expired. Please contact "
			+ COMPANY_NAME + " at " + CONTACT_URL + " to renew your maintenance.";

	/**
	 * Contains one %s placeholder, so it must be filled with String.format and a single argument,
	 * e.g. "30 days".
	 */
	public static String LICENSE_MAINTENANCE_WARNING_MSG = "Your maintenance will expire in %s. "
			+ "Please contact " + COMPANY_NAME + " at " + CONTACT_URL + " to renew your maintenance.";

	public static String LICENSE_SERVER_COMMUNICATION_FAILURE_MSG = "The MSP license has been"
			+ " deactivated due to lack of connectivity to the license server for an extended period of time.";

	public static String LICENSE_SERVER_COMMUNICATION_FAILURE_SHUTDOWN_REASON = "the MSP license has "
			+ "been deactivated due to lack of connectivity to the license server for an extended period " + "of time";

	// ---------------------------------------------------------------------
	// Public Static Methods
	// ---------------------------------------------------------------------

	/**
	 * Convert a set of license state failue cause the the appropriate string fragment.
	 * Tricky things are the LICENSE_DEACTIVATED and the INVALID_KEY_AND_SECRET.
	 */
	public static String getLicensefailureReasonFragment(
			Set<LicenseStateFailureCause> licenseStateFailureCauses)
	{
		// Rejects a null set up front; an empty set passes and falls through every check to the
		// final generic message.
		ValidationUtils.checkNull(licenseStateFailureCauses);

		// Only the first matching cause decides the text, e.g. {LICENSE_TIME_EXPIRED,
		// NEEDS_ACTIVATION} returns "the license is expired", so reordering these checks changes
		// what users see.
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISSING))
		{
			return "no license is installed";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE))
		{
			return "the license is not compatible with the current version of the software";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_CORRUPTED))
		{
			return "the license is corrupt";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISCONFIGURATION))
		{
			return "the license is misconfigured";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_YET_VALID))
		{
			return "the license is not yet valid";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED))
		{
			return "the license is expired";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_USES_EXPIRED))
		{
			return "the license has exceeded the maximum number of uses";
		}
		// INVALID_KEY_AND_SECRET alone never matches here; it needs LICENSE_DEACTIVATED too,
		// otherwise it falls through and can end at the generic message.
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED)
				&& licenseStateFailureCauses.contains(LicenseStateFailureCause.INVALID_KEY_AND_SECRET))
		{
			return "the license has an invalid key/secret";
		}
		else if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED)
				|| licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING))
		{
			return "the license has been deactivated";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.NEEDS_ACTIVATION))
		{
			return "the license needs to be activated";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.EULA_NOT_ACCEPTED))
		{
			return "the license requires contact information to be entered";
		}
		if (licenseStateFailureCauses.contains(LicenseStateFailureCause.CLOUD_LICENSE_SERVER_CONNECTION_FAILURE))
		{
			// Reuses the shutdown-reason field, so editing that field also changes this fragment.
			return LICENSE_SERVER_COMMUNICATION_FAILURE_SHUTDOWN_REASON;
		}
		return "the license has an unexpected problem";

	}


}
