package com.melritix.lanet.commons.core.license;

import com.melritix.commons.ex.UnsupportedOsException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.ShutdownService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseUtils {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * A single shared instance, built once from the default features and cloud misc properties, is
    * returned to every caller of getTestLicensePropertiesService.
    */
   private static final LicensePropertiesService TEST_LICENSE_PROPERTIES_SERVICE = new ImmutableLicensePropertiesService(
         LicenseConstants.DEFAULT_LICENSE_FEATURES, LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES);

   /** One day in milliseconds (86400000). */
   public static final long ONE_DAY_IN_MILLIS = 86400000L;

   /**
    * Static helpers only; no instances.
    */
   private LicenseUtils() {
   }

   /**
    * Creates the native Dll path based on the provided application resource directory.
    * 
    * @param appResourceDir
    *           the application resource directory containing the {@code native_lib} folder
    * @return the path to the {@code native_lib} directory, ending with a file separator
    * @throws NullPointerException
    *            if the {@code appResourceDir} is null
    */
   public static String getNativeDllPath(File appResourceDir) {
      ValidationUtils.checkNull(appResourceDir);
      // The path ends with a separator so callers can append a library file name directly.
      return appResourceDir.getAbsolutePath() + File.separator + "native_lib" + File.separator;
   }

   /**
    * Returns the license folder to use for the given shared data folder.
    * 
    * @param sharedDataFolder
    *           the root shared data folder to append the license folder to
    * @return a file object representing the license folder
    * @throws NullPointerException
    *            if {@code sharedDataFolder} is null
    */
   public static File getLicenseModeFolderName(File sharedDataFolder) {
      ValidationUtils.checkNull(sharedDataFolder);
      return new File(sharedDataFolder + File.separator + "license");
   }

   /**
    * Returns the folder name to use for the given shared data folder in cloud mode.
    * 
    * @param sharedDataFolder
    *           the root shared data folder to append the cloud license folder name to
    * @return a file object representing the cloud license folder name
    * @throws NullPointerException
    *            if {@code sharedDataFolder} is null
    */
   public static File getCloudLicenseFolderName(File sharedDataFolder) {
      // Cloud mode uses the same "license" folder as the regular license mode.
      return getLicenseModeFolderName(sharedDataFolder);
   }

   /**
    * Returns an license operating system indicator for this OS.
    * 
    * @return the license operating system indicator for this OS
    * @throws UnsupportedOsException
    *            if the operating system is unsupported
    */
   public static LicenseOs getLicenseOs() throws UnsupportedOsException {
      LicenseOs licenseOs;
      String osName = System.getProperty("os.name");
      // Any OS other than Windows throws; on Windows the JVM data model must be exactly "32" or
      // "64".
      if (osName.startsWith("Windows")) {
         String osArch = System.getProperty("sun.arch.data.model");
         if (osArch.equals("32")) {
            licenseOs = LicenseOs.WIN_32;
         }
         else if (osArch.equals("64")) {
            licenseOs = LicenseOs.WIN_64;
         }
         else {
            throw new UnsupportedOsException("Unable to determine the data model architecture");
         }
      }
      else {
         throw new UnsupportedOsException("Only the Windows platform is currently supported");
      }

      return licenseOs;
   }

   /**
    * Returns a string representing the given local date time formatted as "MMM dd, yyyy HH:mm:ss z ('GMT'XXX)".
    * 
    * @return the local date time on this system formatted as "MMM dd, yyyy HH:mm:ss z ('GMT'XXX)"
    */
   public static String getFormattedLicenseDate(long date) {
      // A new formatter per call because SimpleDateFormat is not thread-safe. The output uses the
      // JVM default time zone and locale.
      return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z ('GMT'XXX)").format(new Date(date));
   }

   /**
    * Gets the new list of compatible versions for a given license version
    * 
    * @param licenseVersion
    *           the version of the license
    * @return The new list of compatible versions
    */
   public static List<String> getListOfCompatibleProductVersion(int licenseVersion, LicenseType licenseType) {
      List<String> compatibleVersions;

      // License version 7 maps to an immutable empty list, so callers get no compatible versions
      // and must not add to it.
      if (licenseVersion == 7) {
         compatibleVersions = Collections.emptyList();
      }
      else {
         compatibleVersions = LicenseConstants.LICENSE_PRODUCT_VERSION_MAP.get(licenseVersion);
         // An unknown license version yields a new, mutable empty list.
         if (compatibleVersions == null) {
            compatibleVersions = new ArrayList<String>();
         }

         // Copy before removing so the shared list in LICENSE_PRODUCT_VERSION_MAP keeps "6.0".
         // Other license types get the map's own list, which callers must not modify.
         if (licenseType == LicenseType.MSP) {
            compatibleVersions = new ArrayList<>(compatibleVersions);
            compatibleVersions.remove("6.0");
         }
      }

      return compatibleVersions;
   }

   /**
    * This method will return a filtered list of compatible product versions.
    * Only versions which greater than or equal to the min version will be returned.
    * If the string of comma separated versions can't be parsed to numerical values they will be dropped.
    *
    * @param licenseCompatibleVersionsString
    *       a comma separated list of compatible versions as a string
    * @param minVersion
    *       the minimum version allowed
    * @return the filtered list of compatible versions
    */
   public static List<String> getFilteredListOfCompatibleProductVersionFromString(String licenseCompatibleVersionsString, BigDecimal minVersion) {
      List<String> compatibleVersions = new ArrayList<>();
      // Null or empty input gives an empty list and logs nothing.
      if (licenseCompatibleVersionsString != null && !licenseCompatibleVersionsString.isEmpty()) {
         String[] versions = licenseCompatibleVersionsString.split(",");
         List<String> invalidVersions = new ArrayList<>();
         for (String version : versions) {
            try {
               String trimmedVersion = version.trim();
               // only if minVersion is specified do we check the version filter
               if (minVersion != null) {
                  BigDecimal decimalVersion = new BigDecimal(trimmedVersion);
                  // compareTo ignores scale, so "6.0" passes a minimum of 6. An empty entry from
                  // ",," throws NumberFormatException and is dropped.
                  if (decimalVersion.compareTo(minVersion) >= 0) {
                     compatibleVersions.add(trimmedVersion);
                  }
               }
               else {
                  compatibleVersions.add(trimmedVersion);
               }
            }
            catch (NumberFormatException e) {
               // The untrimmed entry is recorded so the warning shows the input as received.
               invalidVersions.add(version);
            }
         }
         if (!invalidVersions.isEmpty()) {
            LOGGER.warn("License compatible versions string contains invalid versions that will be ignored: " + String.join(", ", invalidVersions));
         }
      }
      return compatibleVersions;
   }

   /**
    * Gets the major product version (e.g. 6 for 6.0) that is currently compatible with this
    * license version.
    * 
    * @param licenseVersion
    *           the version of the license
    * @return the major product version that is currently compatible with the version of
    *         this license
    */
   public static String getCompatibleMajorProductVersion(int licenseVersion, LicenseType licenseType) {
      List<String> cv = getListOfCompatibleProductVersion(licenseVersion, licenseType);
      if (!cv.isEmpty()) {
         // Only the first compatible version counts, e.g. "6.2" gives "6". An empty list falls
         // back to LICENSE_MAJOR_VERSION_STRING.
         final String v = cv.get(0);
         final String[] tokens = v.split("\\.");
         if (tokens.length >= 1) {
            return tokens[0];
         }
      }

      return LicenseConstants.LICENSE_MAJOR_VERSION_STRING;
   }

   /**
    * Gets a formatted string of compatible versions for a license
    * 
    * @return the the compatible product version depending on license
    */
   public static String getLicenseVersionCompatibleProductVersions(LicenseFrameworkType licenseFrameworkType, int licenseVersion, String licenseEmbeddedMajorProductVersion,
         LicenseType licenseType) {
      // This is checked before the version check, so a temporary cloud license gets this text even
      // when its version is 0 or unknown.
      if (licenseFrameworkType == LicenseFrameworkType.CLOUD && licenseType == LicenseType.TEMPORARY) {
         return "6.0 or newer"; // Special case for temporary cloud licenses
      }
      else if (licenseVersion <= 0 || licenseEmbeddedMajorProductVersion == null) {
         return "unknown";
      }

      List<String> compatibleVersionsList = getListOfCompatibleProductVersion(licenseVersion, licenseType);

      StringBuilder compatibleVersionsString = new StringBuilder();

      if (compatibleVersionsList != null && !compatibleVersionsList.isEmpty()) {
         // One entry gives "6.0" and two give "6.0 or 6.1". Three or more give "6.0, 6.1, or 6.2",
         // with a comma before "or".
         if (compatibleVersionsList.size() == 1) {
            compatibleVersionsString.append(compatibleVersionsList.get(0));
         }
         else if (compatibleVersionsList.size() == 2) {
            compatibleVersionsString.append(compatibleVersionsList.get(0))
                  .append(" or ")
                  .append(compatibleVersionsList.get(1));
         }
         else {
            for (int i = 0; i < compatibleVersionsList.size() - 1; ++i) {
               compatibleVersionsString.append(compatibleVersionsList.get(i))
                     .append(", ");
            }
            compatibleVersionsString.append("or ")
                  .append(compatibleVersionsList.get(compatibleVersionsList.size() - 1));
         }
      }
      else {
         // With no known compatible list, the embedded major version is shown as a series, e.g.
         // "6" becomes "6.x".
         compatibleVersionsString.append(licenseEmbeddedMajorProductVersion)
         .append(".x");
      }

      // Reached only when the appended text is empty, e.g. an empty embedded major version.
      return compatibleVersionsString.length() > 0 ? compatibleVersionsString.toString() : "unknown";
   }

   /**
    * Give LicenseFeatures object, generate features list
    * @param licenseFeatures the license features to generate the modules list from
    * @return Technology Modules features list
    * @exception NullPointerException
    *               if licenseFeatures param is null
    */
   public static List<LicenseTechnologyModule> getTechnologyModulesList(LicenseFeatures licenseFeatures) {
      // Modules are added in a fixed order (QoS, flow, routing, IP SLA, LAN), and display strings
      // keep that order. A license with none of them yields an empty list.
      ValidationUtils.checkNull(licenseFeatures);
      List<LicenseTechnologyModule> result = new ArrayList<LicenseTechnologyModule>();

      //first add either the QoS Configure or QoS Monitor -- they are mutually exclusive
      if (licenseFeatures.isQosConfigurationEnabled()) {
         result.add(LicenseTechnologyModule.QOS_CONFIGURE);
      }
      else if (licenseFeatures.isQosMonitoringEnabled()) {
         result.add(LicenseTechnologyModule.QOS_MONITOR);
      }

      //then add either the Flow or Realtime Flow module -- they are mutually exclusive
      if (licenseFeatures.isNetFlowEnabled()) {
         // Flow is listed only when NetFlow is enabled; the historical flag then picks FLOW over
         // REALTIME_FLOW.
         if (licenseFeatures.isHistoricalFlowSupported()) {
            result.add(LicenseTechnologyModule.FLOW);
         }
         else {
            result.add(LicenseTechnologyModule.REALTIME_FLOW);
         }
      }

      if (licenseFeatures.isRoutingEnabled()) {
         result.add(LicenseTechnologyModule.ROUTING);
      }

      if (licenseFeatures.isIpSlaEnabled()) {
         result.add(LicenseTechnologyModule.IP_SLA);
      }

      if (licenseFeatures.isLanEnabled()) {
         result.add(LicenseTechnologyModule.LAN);
      }

      return result;
   }

   /**
    * Provides a human-readable string of the features list
    * @param modulesList the list of modules supported by this license
    * @exception NullPointerException
    *               if modulesList param is null
    */
   public static String getTechnologyModulesListString(List<LicenseTechnologyModule> modulesList) {
      List<String> listOfModules = new ArrayList<String>();
      listOfModules.addAll(convertModulesListToString(modulesList));
      StringBuilder result = new StringBuilder();
      int index = 0;
      // The first name comes from the converted list, so an empty module list yields the NONE
      // display name instead of failing.
      result.append(listOfModules.get(index));
      // The loop runs only when modulesList is non-empty, where both lists have the same size.
      // Names are separated by newlines.
      for (++index; index < listOfModules.size(); ++index) {
         result.append("\n").append(modulesList.get(index).getDisplayName());
      }
      return result.toString();
   }

   /**
    * Provides the human-readable names of the modules in the list
    * @param modulesList the list of modules supported by this license
    * @exception NullPointerException
    *               if modulesList param is null
    */
   public static List<String> convertModulesListToString(List<LicenseTechnologyModule> modulesList) {
      List<String> result = new ArrayList<String>();
      ValidationUtils.checkNull(modulesList);
      // Never returns an empty list; no modules becomes a single NONE entry.
      if (modulesList.isEmpty()) {
         result.add(LicenseTechnologyModule.NONE.getDisplayName());
      }
      else {
         for (int index = 0; index < modulesList.size(); index++) {
            result.add(modulesList.get(index).getDisplayName());
         }
      }
      return result;
   }

   /**
    * Provides a human-readable string of the features list
    * @param licenseFeatures the license features to describe
    * @return Human-readable list of features
    * @exception NullPointerException
    *               if licenseFeatures param is null
    */
   public static String getTechnologyModulesListString(LicenseFeatures licenseFeatures) {
      List<LicenseTechnologyModule> modulesList = getTechnologyModulesList(licenseFeatures);
      return getTechnologyModulesListString(modulesList);
   }

   public static void shutdownServer(ShutdownService shutdownService, String shutdownReason) {
      // A null service means no shutdown and no log message.
      if (shutdownService != null) {
         String message = "The server will shut down in 2 minutes because " + shutdownReason
               + ". Please save any changes you would like to have persisted.";
         LOGGER.warn(message);
         // The delay must match the "2 minutes" stated in the message; change both together.
         shutdownService.shutdown(message, 2, TimeUnit.MINUTES);
      }
   }

   /**
    * Determines if the licenses are the same from a functionality perspective. For example, if there is
    * a license with QoS enabled and another license without QoS but everything else the same,
    * then these are not the same.
    * 
    * @param current
    *           the current license
    * @param upgrade
    *           the upgrade license
    * @return {@code true} if the 2 licenses are functionally equivalent
    * @throws NullPointerException
    *            if either of the results are null
    */
   public static boolean areLicensesFunctionallyTheSame(LicenseCheckResult current, LicenseCheckResult upgrade) {
      ValidationUtils.checkNull(current);
      ValidationUtils.checkNull(upgrade);

      // Misc properties and features are equal when they are the same reference (including both
      // null) or both non-null and equal. Misc properties ignore the actual expiration date.
      return current.isLicenseValid() == upgrade.isLicenseValid()
            && (current.getLicenseMiscProperties() == upgrade.getLicenseMiscProperties() || (current.getLicenseMiscProperties() != null && upgrade.getLicenseMiscProperties() != null
                  && current.getLicenseMiscProperties().equalsIgnoreActualExpirationDate(upgrade.getLicenseMiscProperties())))
            && (current.getLicenseFeatures() == upgrade.getLicenseFeatures() || (current.getLicenseFeatures() != null && upgrade.getLicenseFeatures() != null && current.getLicenseFeatures()
                  .equals(upgrade.getLicenseFeatures())))

      // for LiveUx license properties, disregard actual expiration while keeping in mind if the actual expiration is present or
      // not.
            && current.getUxLicenseProperties().equalsIgnoreActualExpirationDate(upgrade.getUxLicenseProperties());
   }

   /**
    * Parameters are not null-checked. Gaining features never counts as a downgrade; losing any one
    * capability does.
    */
   public static boolean isUpgradeLicenseADowngrade(LicenseFeatures currentFeatures, LicenseMiscProperties currentProps, LicenseFeatures upgradeFeatures,
         LicenseMiscProperties upgradeProps) {
      // Going from a valid to an invalid license is a downgrade whatever the features are.
      if (currentProps.isLicenseValid() && !upgradeProps.isLicenseValid()) {
         return true;
      }

      // Feature checks apply only when both licenses have a real type and their features differ.
      if (currentProps.getLicenseType() != LicenseType.NONE &&
            upgradeProps.getLicenseType() != LicenseType.NONE &&
            !currentFeatures.equals(upgradeFeatures)) {

         if (!currentFeatures.isSingleUserLicense() && upgradeFeatures.isSingleUserLicense()) {
            return true;
         }

         if (currentFeatures.getMaxNumberOfDevices() > upgradeFeatures.getMaxNumberOfDevices()) {
            return true;
         }

         // A larger purge age keeps more history. Gaining a purge limit where there was none, or a
         // shorter limit, is a downgrade.
         if ((!currentFeatures.hasDatabasePurgeAge() && upgradeFeatures.hasDatabasePurgeAge()) ||
               ((currentFeatures.hasDatabasePurgeAge() && upgradeFeatures.hasDatabasePurgeAge()) &&
                     currentFeatures.getDatabasePurgeAge() > upgradeFeatures.getDatabasePurgeAge())) {
            return true;
         }

         if (currentFeatures.isQosMonitoringEnabled() && !upgradeFeatures.isQosMonitoringEnabled()) {
            return true;
         }

         if (currentFeatures.isQosConfigurationEnabled() && !upgradeFeatures.isQosConfigurationEnabled()) {
            return true;
         }

         if (currentFeatures.isNetFlowEnabled() && !upgradeFeatures.isNetFlowEnabled()) {
            return true;
         }

         if (currentFeatures.isRoutingEnabled() && !upgradeFeatures.isRoutingEnabled()) {
            return true;
         }

         if (currentFeatures.isIpSlaEnabled() && !upgradeFeatures.isIpSlaEnabled()) {
            return true;
         }

         if (currentFeatures.isLanEnabled() && !upgradeFeatures.isLanEnabled()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Obtains the expanded license type of the provided LicenseMiscProperties. A subscription EULA
    * yields {@link LicenseType#SUBSCRIPTION}; otherwise the license type of the properties is returned.
    * 
    * @param licenseMiscProperties
    *           the misc properties whose expanded {@link LicenseType} is to be obtained
    * @return the expanded license type based on the provided misc properties
    * @throws NullPointerException
    *            if the provided misc properties is null
    */
   public static LicenseType getAdjustedLicenseType(LicenseMiscProperties licenseMiscProperties) {
      ValidationUtils.checkNull(licenseMiscProperties);

      Eula eula = licenseMiscProperties.getEula();
      // A subscription EULA overrides the stored license type.
      if (eula == Eula.SUBSCRIPTION) {
         return LicenseType.SUBSCRIPTION;
      }
      else {
         return licenseMiscProperties.getLicenseType();
      }
   }

   public static String getLiveUxLicenseTypeString(LiveUxLicenseProperties licenseProperties) {
      ValidationUtils.checkNull(licenseProperties);

      // UX licenses are labelled only as "Temporary" (trial) or "Subscription".
      return licenseProperties.isTrial() ? "Temporary" : "Subscription";
   }

   /**
    * Returns the number of days, rounded up, from now until the given date.
    * 
    * @param date
    *           the date to calculate the number of days until
    * @return the number of days left until the date, or 0 if the date is not in the future
    */
   public static int getDaysLeft(long date) {
      int daysLeft = 0;
      long now = System.currentTimeMillis();

      // A date now or in the past gives 0.
      if (now < date) {
         long diff = date - now;

         // Partial days round up, e.g. 1.5 days left gives 2, while exactly 86400000 ms gives 1.
         daysLeft = (int) (diff / ONE_DAY_IN_MILLIS);
         if ((diff % ONE_DAY_IN_MILLIS) > 0) {
            daysLeft++; // round up; after all, the day has started
         }
      }

      return daysLeft;
   }

   /**
    * Returns a human-readable representation of the maximum historical data range (i.e. data purge age)
    * support in this license.
    * 
    * @return a human-readable representation of the maximum historical data range
    */
   public static String getMaxHistoricalData(LicenseFeatures licenseFeatures) {
      String maxHistoricalData = "No limit";
      if (licenseFeatures.hasDatabasePurgeAge()) {
         // Partial days are truncated, e.g. 36 hours shows "1 day" and under 24 hours shows "0
         // days".
         int maxHistoricalDays = (int) (licenseFeatures.getDatabasePurgeAge() / ONE_DAY_IN_MILLIS);
         String day = Integer.toString(maxHistoricalDays);
         maxHistoricalData = maxHistoricalDays == 1 ? day + " day" : day + " days";
      }

      return maxHistoricalData;
   }

   public static Instant convertLicenseDateToServerAdjustedTime(long timeInMillis, boolean isExpirationDate) {
      ZonedDateTime zonedDateTime;
      if (isExpirationDate) {
         // Expiration moves to 23:59:59 local time of its day. Adding 1439 minutes before
         // truncating sends 00:01 to 23:59 of day D to the end of D. An instant from 00:00:00 to
         // 00:00:59 of D still lands on day D, so it becomes the end of day D-1.
         zonedDateTime = ZonedDateTime.ofInstant(
               Instant.ofEpochMilli(timeInMillis).plus(TimeUnit.DAYS.toMinutes(1) - 1, ChronoUnit.MINUTES), ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.SECONDS);
      }
      else {
         // Start dates truncate to local midnight of their day in the server's default zone.
         zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);
      }
      return zonedDateTime.toInstant();
   }

   public static long normalizeExpirationDateWithStartDate(long startDate, long expirationDate) {
      long correctedExpirationDate = expirationDate;

      // A zero or negative start or expiration date is returned unchanged. Example: start at
      // 09:30:15 UTC and expiration at 00:00 UTC on day D give day D at 09:30:15 UTC.
      if (startDate > 0 && expirationDate > 0) {
         // keep the expiration day but use the start date's time of day, both in UTC
         ZonedDateTime zonedStartDate = ZonedDateTime.ofInstant(
               Instant.ofEpochMilli(startDate), ZoneOffset.UTC);
         ZonedDateTime zonedExpirationDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(expirationDate), ZoneOffset.UTC);
         ZonedDateTime newZonedExpirationDate = ZonedDateTime.of(zonedExpirationDate.getYear(), zonedExpirationDate.getMonthValue(), zonedExpirationDate.getDayOfMonth(),
               zonedStartDate.getHour(), zonedStartDate.getMinute(), zonedStartDate.getSecond(), zonedStartDate.getNano(), ZoneOffset.UTC);
         correctedExpirationDate = newZonedExpirationDate.toInstant().toEpochMilli();
      }

      return correctedExpirationDate;
   }

   /**
    * Persists the contact info for the license
    * @param contactInfo the contact information to save
    * @throws LicenseOperationException
    *            if the contact information for the license could not be persisted
    */
   public static void saveLicenseContactInformation(LicenseContactInfo contactInfo)
         throws LicenseOperationException {
      // A fresh Properties object means the file holds only the contact keys written below.
      Properties properties = new Properties();
      saveLicenseContactInformation(contactInfo, properties);
   }

   private static void saveLicenseContactInformation(LicenseContactInfo contactInfo, Properties properties)
         throws LicenseOperationException {
      // Empty or invalid contact info is not saved, only logged; no exception is thrown and any
      // existing file stays as it was.
      if (!contactInfo.isEmpty() && !LicenseContactInfo.validate(contactInfo).hasValidationIssues()) {
         properties.put("firstName", contactInfo.getFirstName());
         properties.put("lastName", contactInfo.getLastName());
         properties.put("email", contactInfo.getEmail());
         properties.put("company", contactInfo.getCompany());
         properties.put("phone", Objects.toString(contactInfo.getPhone(), ""));
         properties.put("addressLine1", Objects.toString(contactInfo.getAddressLine1(), ""));
         properties.put("addressLine2", Objects.toString(contactInfo.getAddressLine2(), ""));
         properties.put("city", Objects.toString(contactInfo.getCity(), ""));
         properties.put("country", Objects.toString(contactInfo.getCountry(), ""));
         properties.put("state", Objects.toString(contactInfo.getState(), ""));
         properties.put("zip", Objects.toString(contactInfo.getZip(), ""));

         // Each save overwrites the whole file. The key names must match those read in
         // loadLicenseContactInformation.
         File contactInfoFile = new File(FileManagement.getAppDataDir(), "contact.properties");
         try (FileOutputStream output = new FileOutputStream(contactInfoFile);
               BufferedOutputStream buffOut = new BufferedOutputStream(output);) {
            properties.store(buffOut, "Contact Information");
         }
         catch (Exception e) {
            String message = "Unable to save license contact information.";
            LOGGER.error(message, e);
            // Any write failure is logged and rethrown as a SAVE_CONTACT_INFO operation exception.
            throw new LicenseOperationException(LicenseOperation.SAVE_CONTACT_INFO, message, e);
         }
      }
      else if (contactInfo.isEmpty()) {
         LOGGER.warn("License contact information not saved because it is empty.");
      }
      else {
         LOGGER.warn("License contact information not saved because it contains validation issues.");
      }
   }

   /**
    * Retrieves the license contact information. There is no guarantee that the information is valid.
    * 
    * @return the contact information for the license
    */
   public static LicenseContactInfo loadLicenseContactInformation() {
      Properties properties = new Properties();

      File contactInfoFile = new File(FileManagement.getAppDataDir(), "contact.properties");
      // A missing file or any read error gives an empty LicenseContactInfo; this method never
      // returns null and never throws.
      if (contactInfoFile.exists()) {
         try (FileInputStream input = new FileInputStream(contactInfoFile);
               BufferedInputStream buffIn = new BufferedInputStream(input);) {
            properties.load(buffIn);

            // Keys absent from the file come back as null fields.
            LicenseContactInfo contactInfo = new LicenseContactInfo(properties.getProperty("firstName"), properties.getProperty("lastName"), properties.getProperty("email"),
                  properties
                        .getProperty("company"), properties.getProperty("phone"), properties.getProperty("addressLine1"), properties.getProperty("addressLine2"),
                  properties.getProperty("city"), properties.getProperty("country"),
                  properties.getProperty("state"), properties.getProperty("zip"));

            return contactInfo;
         }
         catch (Exception e) {
            String message = "Unable to load license contanct information.";
            LOGGER.error(message, e);
         }
      }

      return new LicenseContactInfo();
   }

   /**
    * Obtains the effective license features based on the result of an license operation.
    * <p>
    * If the license operation is valid, the result license features are used as the effective
    * features. Otherwise, {@code LicenseConstants.DEFAULT_LICENSE_FEATURES} are used as the
    * effective features.
    * 
    * @param licenseCheckResult
    *           the license check result to obtain the effective features
    * @return the license feature to use as the effective license features
    * @throws NullPointerException
    *            if the provided license check result is null
    */
   public static LicenseFeatures getEffectiveLicenseFeatures(GenericLicenseCheckResult licenseCheckResult) {
      ValidationUtils.checkNull(licenseCheckResult);
      // Features of an invalid license are never used; the defaults stand in for them.
      return licenseCheckResult.isLicenseValid() ? licenseCheckResult.getLicenseFeatures() : LicenseConstants.DEFAULT_LICENSE_FEATURES;
   }

   /**
    * Obtains the effective license features based on the current state of the provided license properties service.
    * <p>
    * If the current license operation is valid, the current license features are used as the effective
    * features. Otherwise, {@code LicenseConstants.DEFAULT_LICENSE_FEATURES} are used as the
    * effective features.
    * 
    * @param licensePropertiesService
    *           the license properties service to use to obtain the effective features
    * @return the license feature to use as the effective license features
    * @throws NullPointerException
    *            if the provided license properties service is null
    */
   public static LicenseFeatures getEffectiveLicenseFeatures(LicensePropertiesService licensePropertiesService) {
      ValidationUtils.checkNull(licensePropertiesService);
      // Validity comes from the misc properties, while the features come from the service itself.
      return licensePropertiesService.getMiscProperties().isLicenseValid() ? licensePropertiesService.getLicenseFeatures() : LicenseConstants.DEFAULT_LICENSE_FEATURES;
   }

   /**
    * Obtains a {@code LicensePropertiesService} instance with all its methods returning default
    * values for testing purpose. See for {@code LicenseConstants#DEFAULT_LICENSE_FEATURES} and
    * {@code LicenseConstants#DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES} for details about these default values.
    * 
    * @return the universal service to be used for testing
    */
   public static LicensePropertiesService getTestLicensePropertiesService() {
      return TEST_LICENSE_PROPERTIES_SERVICE;
   }


   /**
    * Obtains the machine license host URLs to use.
    * @param usingProductionSlm if this is a product SLM build
    * @return the machine license host URL to use
    */
   public static String getLicenseHostUrl(boolean usingProductionSlm) {
      return usingProductionSlm ? "https://license-prod.example" : "https://license-test.example";
   }

}
