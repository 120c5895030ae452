package com.melritix.lanet.commons.core.license;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Set;

/**
 * Read-only view of a license's metadata and its computed state. getExpirationDate is the date
 * from the license file, while getActualExpirationDate is the timestamp actually enforced, and the
 * two may differ. isLicenseValid summarises the failure causes: an empty failure set means valid.
 * Entries in getLicenseStateOkWarnings, such as an approaching expiry, maintenance expiry or
 * server-connection warnings, do not make the license invalid. The "Days" getters count remaining
 * days toward each deadline, and each isWithin method reports whether the current date falls
 * inside that warning window. Compatible versions come as one comma-separated string such as
 * "2,3". equalsIgnoreActualExpirationDate compares everything except the enforced expiration
 * timestamp.
 */
public interface LicenseMiscProperties
   extends Serializable
{
   /**
    * The license framework type of this license.
    */
   LicenseFrameworkType getLicenseFrameworkType();

   /**
    * Returns true if this license is a trial license.
    */
   boolean isTrial();

   /**
    * Returns the version
    */
   int getLicenseVersion();

   /**
    * Returns a {@link String} with the compatible license versions separated by "," (i.e. "2,3")
    */
   String getCompatibleLicenseVersionsString();

   /**
    * Returns the license number.
    */
   String getLicenseNumber();

   /**
    * The license type of this license.
    */
   LicenseType getLicenseType();

   /**
    * The license {@link LicenseEdition}.
    */
   LicenseEdition getEdition();

   /**
    * The EULA associated with the {@link LicenseType} and the  {@link LicenseEdition}.
    */
   Eula getEula();

   /**
    * Returns the license issue date.
    */
   long getIssueDate();

   /**
    * The license expiration date (if any) as defined in the license file.
    */
   long getExpirationDate();

   /**
    * The license {@link LicenseExpirationType} as defined in the license file.
    */
   LicenseExpirationType getActualExpirationType();

   /**
    * The actual license expiration timestamp.
    * <p>
    * This may or may not return the exact same value as {@link #getExpirationDate()}.
    */
   long getActualExpirationDate();

   /**
    * The maintenance expiration date.
    */
   long getMaintainanceExpirationDate();

   /**
    * Returns true if this object and the parameter object are equal, ignoring the {@link #getActualExpirationDate()} property.
    */
   boolean equalsIgnoreActualExpirationDate(Object obj);

   /**
    * Returns true if the license is valid.  Valid means there were no validation errors (such as invalid license, expired license, or expired maintenance).
    *
    * @see #getLicenseFailureCauses()
    * @see #getLicenseStateOkWarnings()
    */
   boolean isLicenseValid();

   /**
    * Returns the period in days for the system to warn a user about a license expiry.
    */
   int getLicenseExpirationWarningPeriodDays();

   /**
    * Returns the number of days until the license will expire.
    */
   int getLicenseExpiringWarningDays();

   /**
    * Returns true if LNS is still valid, but the valid expiration date is within the license expiration warning period.
    */
   boolean isWithinLicenseExpiringWarningPeriod();

   /**
    * Returns a Set of any errors with this license.
    * <p>
    * If the Set is empty, then there were no errors.
    *
    * @see #isLicenseValid()
    */
   Set<LicenseStateFailureCause> getLicenseFailureCauses();

   /**
    * Returns the number of days until the license maintenance will expire.
    */
   int getMaintenanceExpiringWarningDays();

   /**
    * Returns true if LNS is still valid (dates wise), but license maintenance is about to be expired, meaning that the current date is within
    * the maintenance expiring warning period of the maintenance expiration date.
    */
   boolean isWithinMaintenanceExpiringWarningPeriod();

   /**
    * Returns true if LNS is still valid (dates wise), but license maintenance is expired, meaning that the current date is after the
    * maintenance expiration date.
    */
   boolean isMaintenanceExpired();

   /**
    * Returns true if LNS license is expired.
    */
   boolean isLicenseExpired();

   /**
    * Returns a Set of warnings with this license.  The warnings are not considered to be a problem.
    * <p>
    * If the Set is empty, then there were no problems.
    *
    * @see #isLicenseValid()
    */
   Set<LicenseStateOkWarning> getLicenseStateOkWarnings();

   /**
    * Returns the number of days for the license server connection failure warning.
    */
   int getLicenseServerConnectionFailureWarningDays();

   /**
    * Returns true if LNS is within the license server connection failure warning period.
    */
   boolean isWithinLicenseServerConnectionFailureWarningPeriod();

   /**
    * Returns the time zone id of the user's license portal account.
    */
   ZoneId getBillingTimeZoneId();

   /**
    * Returns the number of days until the activation grace period will end.
    */
   int getActivationGracePeriodWarningDays();


   /**
    * Returns true if LNS is still valid (dates wise), but has not reached out to the license portal, meaning that the current date is within
    * the activation grace period warning period of the activation expiration date.
    */
   boolean isWithinActivationGracePeriodWarningPeriod();

   /**
    * whether application is configured to use production licensing server.
    */
   boolean isUsingProductionServer();
}
