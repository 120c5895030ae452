/*
 * Turns a JProtection license host's raw license into this product's license model, and manages
 * the license key files on disk. Every field read goes through getLicenseProperty, which maps
 * named fields to license accessors and returns them as strings; the feature, misc-property and
 * state-map builders all sit on top of it. setStandardStateProperties fills a state map that
 * getLicenseMiscProperties later reads back. On disk, an installed license folder holds
 * license.key and contains an "upgrade" subfolder; the install, copy, reconcile and upgrade-state
 * methods move keys between the two. Deactivation keys and notice flags live in two lazily created
 * secret storages, which initSecretStorages attaches to a host and SECRET_STORAGE_LOCK guards.
 */
package com.melritix.lanet.server.core.license.jprotection;

import com.jp.protection.pub.FileSecretStorage;
import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.PreferencesSecretStorage;
import com.jp.protection.pub.SecretStorage;
import com.jp.protection.pub.pro.LicenseHostPro;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseEdition;
import com.melritix.lanet.commons.core.license.LicenseExpirationType;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFeaturesImpl;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseMiscPropertiesImpl;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicenseFeatures;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.core.license.LiveUxLicensePropertiesImpl;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;
import com.melritix.lanet.commons.text.Formats;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;
import com.melritix.lanet.server.core.license.InvalidLicensePropertyException;
import com.melritix.lanet.server.management.license.jprotection.CustomLicenseHostPro;
import com.melritix.lanet.server.management.license.jprotection.IntegritySupport;
import com.melritix.lanet.server.management.license.jprotection.ProtectionSupport;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members. The private constructor keeps it from being instantiated. Its only
 * mutable static state is the two secret storages guarded by SECRET_STORAGE_LOCK.
 */
public class ProtectionSupportUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Equals 86,400,000 ms. Day counts in this class divide millisecond differences by it with
     * integer division, so a span one hour short of a full day, such as one crossing a
     * daylight-saving change, counts as zero whole days.
     */
    public static final long ONE_DAY_IN_MILLIS = 1000L * 60 * 60 * 24;

    /**
     * Keyed by the edition string that the license returns from getProductEdition.
     * getLicenseProperty falls back to NONE for any key not listed here, including null. The map
     * is filled once in the static block and only read afterwards.
     */
    private static final Map<String, LicenseEdition> editionMap = new HashMap<>();

    static {
        // Map legacy license edition indexes to LicenseEdition values.
        editionMap.put("0", LicenseEdition.NONE);
        editionMap.put("1", LicenseEdition.DEVELOPER);
        editionMap.put("2", LicenseEdition.PROFESSIONAL);
        editionMap.put("3", LicenseEdition.ENTERPRISE);
        editionMap.put("4", LicenseEdition.FREE);
        editionMap.put("5", LicenseEdition.SINGLE_USER);
    }

    private ProtectionSupportUtils() {
        //Hide implicit constructor
    }

    /**
     * Resolves the folder for license version 14, which is also the only version
     * isLicenseVersionCompatible accepts. This keeps the installed key folder and the accepted
     * license format on the same version.
     */
    public static File getInstalledLicenseFolderName(File sharedDataFolder) {
        return getInstalledLicenseVersionedFolderName(sharedDataFolder, 14);
    }

    /**
     * Builds sharedDataFolder/license/<first compatible product version>. Several license versions
     * therefore share one folder when their product version lists start with the same entry. A
     * null folder is rejected by checkNull, and an unknown version throws IllegalArgumentException
     * before any path is built.
     */
    public static File getInstalledLicenseVersionedFolderName(File sharedDataFolder, int licenseVersion) {
        ValidationUtils.checkNull(sharedDataFolder);

        if (!LicenseConstants.LICENSE_PRODUCT_VERSION_MAP.containsKey(licenseVersion)) {
            throw new IllegalArgumentException(licenseVersion + " is not a recognized license version.");
        }

        // get(0) takes the first product version listed for this license version, and that string
        // becomes the folder name.
        String minCompatibleVersion = LicenseConstants.LICENSE_PRODUCT_VERSION_MAP.get(licenseVersion).get(0);

        return FileUtils.getFileForPath(sharedDataFolder, "license", minCompatibleVersion);
    }

    /**
     * The upgrade folder is nested inside the installed folder under the name "upgrade", so both
     * paths resolve from the same license version and move together.
     */
    public static File getUpgradeLicenseFolderName(File sharedDataFolder) {
        File licenseFolder = getInstalledLicenseFolderName(sharedDataFolder);

        return FileUtils.getFileForPath(licenseFolder, "upgrade");
    }

    /**
     * Returns true only when both checks pass: a temp file can be created and deleted under
     * sharedDataFolder/data, and the system preferences node accepts two successive writes that
     * read back correctly. That data folder and that node path are the same ones
     * initSecretStorages gives to the file storage and the preferences storage.
     */
    public static boolean doesLicenseStorageHaveWriteAccess(LicenseHost licenseHost, File sharedDataFolder) {
        ValidationUtils.checkNull(sharedDataFolder);

        // Write access is checked by actually writing: first to the folder hosting the file storage,
        // then to the system preferences storage.

        File storageFolder = new File(sharedDataFolder + File.separator + "data");

        // The file probe runs first. If it fails, the preferences node is never touched and the
        // result is false.
        if (doesFolderHaveWriteAccess(storageFolder)) {
            try {
                Preferences systemPrefs = Preferences.systemRoot();
                // Two different values are written, each flushed and read back. A node that
                // silently keeps an older value would pass a single write of "1" if "1" was
                // already stored, but it cannot pass this check.
                Preferences prefs = systemPrefs.node("com/actionpacked/liveaction");
                prefs.put("Mode", "1");
                prefs.flush();
                String value1 = prefs.get("Mode", "");
                prefs.put("Mode", "2");
                prefs.flush();
                String value2 = prefs.get("Mode", "");
                // Removing the probe key leaves no "Mode" entry behind. The removal itself is not
                // followed by a flush.
                prefs.remove("Mode");
                return value1.equals("1") && value2.equals("2");
            } catch (Throwable t) {
                LOGGER.warn("Not enough privileges to install a license.");
            }
        }

        return false;
    }

    /**
     * Tests write rights by creating and deleting a temp file. When the path is not an existing
     * directory, the parent of its canonical path is tested instead and created if missing.
     * Checking a folder that does not exist yet therefore tests, and may create, the folder that
     * would hold it.
     */
    public static boolean doesFolderHaveWriteAccess(File folder) {
        ValidationUtils.checkNull(folder);

        // Attempt to make sure that the folder exists
        if (!folder.isDirectory()) {
            try {
                // Use the parent of the canonical path as the folder to check.
                folder = new File(folder.getCanonicalFile().getParent());

                // Try and create the folder if it does not exist.  This will fail if the user lacks rights.
                if (!folder.exists()) {
                    // If mkdirs fails, the parent could not be created. That is reported as no
                    // write access, without trying the temp file.
                    if (!folder.mkdirs()) {
                        return false;
                    }
                }
            } catch (Exception e) { // Could be a security exeption or an IO exception
                // If canonicalization fails, folder keeps its original value and the temp-file
                // probe runs against it. A missing folder then makes createTempFile throw, and the
                // method returns false.
                LOGGER.error(String.format("Encountered a problem while parsing \"%s\".", folder.toString()));
                LOGGER.error(e.toString());
            }
        }

        File tempFile = null;

        try {
            // This will fail if the user lacks access rights.
            tempFile = File.createTempFile("LA_", ".tmp", folder);

            // Success if temp file object is non-null
            if (tempFile != null) {
                // A temp file that was created but cannot be deleted still counts as no access.
                // The probe therefore never reports success while leaving a file behind.
                if (!tempFile.delete()) {
                    File tempFileFinal = tempFile;
                    LOGGER.debug("Unable to delete temporary file \"{}\"", () -> tempFileFinal.getName());

                    return false;
                }

                return true;
            } else {
                LOGGER.error("Unable to create temporary file \"" + tempFile.getName() + "\"");

                return false;
            }
        } catch (Exception ioe) { // Could be a security exeption or an IO exception
            tempFile = null;
            return false;
        }
    }

    /**
     * Both folders must pass. When the upgrade folder does not exist yet, its probe falls back to
     * its parent, the installed folder, and may create it.
     */
    public static boolean doesLicenseFolderHaveWriteAccess(File sharedDataFolder) {
        ValidationUtils.checkNull(sharedDataFolder);

        // Make sure that we can write to the folder containing the license
        File licenseFolder = getInstalledLicenseFolderName(sharedDataFolder);
        File upgradeLicenseFolder = getUpgradeLicenseFolderName(sharedDataFolder);

        return doesFolderHaveWriteAccess(licenseFolder) && doesFolderHaveWriteAccess(upgradeLicenseFolder);
    }

    /**
     * Checks only that license.key exists in the given folder, not whether it is readable or
     * valid. A null folder gives the path "null" plus the separator and "license.key" through
     * string concatenation, rather than throwing.
     */
    public static boolean isLicenseFilePresent(File licenseFolder) {
        File licenseFile = new File(licenseFolder + File.separator + "license.key");

        return licenseFile.exists();
    }

    /**
     * Returns an empty array when the file is missing, empty or unreadable, so callers cannot tell
     * these cases apart from the result. Read errors are only logged.
     */
    public static byte[] getLicenseFileBytes(File licenseFile) {
        ValidationUtils.checkNull(licenseFile);

        if (licenseFile.exists()) {
            List<Byte> bytes = new ArrayList<>();

            try {
                try (FileInputStream fis = new FileInputStream(licenseFile)) {
                    // Reads one byte at a time into a boxed list, then copies it into an array of
                    // exact size, so the file length is not needed up front.
                    int fileByte = fis.read();
                    while (fileByte > -1) {
                        bytes.add((byte) fileByte);
                        fileByte = fis.read();
                    }

                    byte[] licenseBytes = new byte[bytes.size()];
                    for (int i = 0; i < bytes.size(); ++i) {
                        licenseBytes[i] = bytes.get(i);
                    }

                    return licenseBytes;
                }
            } catch (Exception e) {
                LOGGER.error("Unable to read in the license file.", e);
            }
        }

        return new byte[0];
    }

    /**
     * Deletes only license.key in the given folder. The write-access probe runs first and may
     * create the folder's parent when the folder is missing. A delete that fails or is skipped is
     * logged, not thrown.
     */
    public static void deleteLicense(File licenseFolder) {
        ValidationUtils.checkNull(licenseFolder);

        if (doesFolderHaveWriteAccess(licenseFolder)) {
            File installedLicense = new File(licenseFolder, "license.key");

            if (!installedLicense.delete()) {
                LOGGER.warn("Unable to delete invalid license.");
            }
        } else {
            LOGGER.warn("Unable to delete invalid license due to possible limited access privileges.");
        }
    }

    /**
     * Calls save on each storage in the host's list, in list order. The writers below call this
     * after their property saves, while holding SECRET_STORAGE_LOCK.
     */
    private static void commitSecretStorage(LicenseHost licenseHost) {
        for (Object storage : licenseHost.getSecretStorages()) {
            ((SecretStorage) storage).save();
        }
    }

    /**
     * Created at most once per process by initSecretStorages and then shared by every host passed
     * to it, so all those hosts read and write the same file-backed store.
     */
    @GuardedBy("SECRET_STORAGE_LOCK")
    private static FileSecretStorage FILE_SECRET_STORAGE = null;
    /**
     * A shared preferences-backed store, created at most once by initSecretStorages and added to a
     * host as its second storage.
     */
    @GuardedBy("SECRET_STORAGE_LOCK")
    private static PreferencesSecretStorage PREFS_SECRET_STORAGE = null;
    /**
     * Public so that other code can group its own secret storage access with these methods. The
     * deactivation-key, notice and storage-initialization methods here all take this lock.
     */
    public static final Object SECRET_STORAGE_LOCK = new Object();

    /**
     * Returns null when no deactivation key is stored for the host's current license number,
     * either because none was saved or because clearDeactivationKey set it to an empty string.
     * Otherwise it returns the stored activation and deactivation keys together with the given
     * reactivation key. Before returning, it re-stores the old deactivation key next to the host's
     * latest activation key. The host must already hold a license, since its number is read first.
     */
    public static LicenseDeactivationReactivationInfo getLicenseDeactivationReactivationInfo(CustomLicenseHostPro licenseHost, String reactivationKey) {
        // The deactivation key is stored per license number together with its activation key so reactivation keys
        // are not applied to the wrong license.

        synchronized (SECRET_STORAGE_LOCK) {
            String licenseNumber = licenseHost.getLicense().getLicenseNumber();

            String propertyName = "Deactivated License [" + licenseNumber + "]";
            String deactivationKey = licenseHost.loadSecretStorageProperty(propertyName, "");

            if (!deactivationKey.isEmpty()) {
                // We need the activation key stored alongside the deactivation key
                propertyName = "Activated License [" + licenseNumber + "]";
                String activationKey = licenseHost.loadSecretStorageProperty(propertyName, "");
                // This write happens after the stored activation key was read into a local
                // variable, so the returned info still carries the earlier key.
                storeDeactivationKey(licenseHost, licenseNumber, licenseHost.getLatestActivationKey(), deactivationKey); // reset the most recent activation and deactivation keys

                return new LicenseDeactivationReactivationInfo(licenseHost.getLicense().getLicenseNumber(), activationKey, deactivationKey, reactivationKey);
            }
        }

        return null;
    }

    /**
     * Writes both keys under names built from the license number, then commits all storages. If
     * any argument is null, nothing is written. Empty strings are written normally, which is how
     * clearDeactivationKey erases a pair. Callers hold SECRET_STORAGE_LOCK.
     */
    private static void storeDeactivationKey(LicenseHostPro licenseHost, String licenseNumber, String activationKey, String deactivationKey) {
        if (licenseNumber != null && activationKey != null && deactivationKey != null) {
            String propertyName = "Deactivated License [" + licenseNumber + "]";
            licenseHost.saveSecretStorageProperty(propertyName, deactivationKey);

            propertyName = "Activated License [" + licenseNumber + "]";
            licenseHost.saveSecretStorageProperty(propertyName, activationKey);

            commitSecretStorage(licenseHost);
        }
    }

    /**
     * Saves the host's most recent deactivation key with its most recent activation key for the
     * current license number. Nothing is written when the host reports no deactivation key, or
     * when the private overload skips a null activation key.
     */
    public static void storeDeactivationKey(LicenseHostPro licenseHost) {
        synchronized (SECRET_STORAGE_LOCK) {
            String currentDeactivationKey = licenseHost.getLatestDeactivationKey();
            String licenseNumber = licenseHost.getLicense().getLicenseNumber();

            if (currentDeactivationKey != null) {
                storeDeactivationKey(licenseHost, licenseNumber, licenseHost.getLatestActivationKey(), currentDeactivationKey);
            }
        }
    }

    /**
     * Overwrites both stored keys with empty strings, which getLicenseDeactivationReactivationInfo
     * treats as no stored deactivation. The host's license must be non-null, because its number is
     * read.
     */
    public static void clearDeactivationKey(LicenseHostPro licenseHost) {
        synchronized (SECRET_STORAGE_LOCK) {
            String licenseNumber = licenseHost.getLicense().getLicenseNumber();

            // Only allow clearing the deactivation key if we have a license number stored
            if (licenseNumber != null && !"".equals(licenseNumber)) {
                storeDeactivationKey(licenseHost, licenseNumber, "", "");
            }
        }
    }

    /**
     * Single entry point for reading a license field as a string. A few names are served from
     * typed accessors and converted; any other name is read as a raw license property that
     * defaults to "". The result is "" when no license has been read, or for a License Type code
     * other than 1, 2 or 3. checkNull and checkEmptyString reject a null host or an empty name.
     */
    public static String getLicenseProperty(LicenseHostPro licenseHost, String property) {
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkEmptyString(property);

        License license = licenseHost.getLicense();
        String result = "";

        try {
            // Try and read in the property
            if (license != null) {
                if (property.equals("Product Name")) {
                    result = license.getProduct();
                } else if (property.equals("Major Version")) {
                    result = Integer.toString(license.getProductMajorVersion());
                } else if (property.equals("Minor Version")) {
                    result = Integer.toString(license.getProductMinorVersion());
                } else if (property.equals("License Number")) {
                    result = license.getLicenseNumber();
                } else if (property.equals("Edition")) {
                    String editionIndex = license.getProductEdition();

                    // Editions come back as index strings. For example, "3" maps to ENTERPRISE and
                    // returns its display name, while an unmapped index returns NONE's display
                    // name.
                    LicenseEdition edition = editionMap.get(editionIndex);

                    if (edition == null) {
                        edition = LicenseEdition.NONE;
                    }
                    result = edition.getDisplayName();
                } else if (property.equals("Original License Issue Date")) {
                    Date issueDate = null;

                    // This method calls itself to get the type and number. The stored date's key
                    // is PROPERTY_FIRST_LAUNCH_DATE followed by the license number in square
                    // brackets, with no space. This secret-storage read does not take
                    // SECRET_STORAGE_LOCK.
                    if (LicenseType.TEMPORARY.getDisplayName().equals(getLicenseProperty(licenseHost, "License Type"))) {
                        // For a temporary license use the first launch date stored for this license number, if any.
                        issueDate = licenseHost.loadSecretStorageDateProperty(LicenseHostPro.PROPERTY_FIRST_LAUNCH_DATE + "[" + getLicenseProperty(licenseHost, "License Number") + "]", true, null, true);
                    }

                    // Falls back to the license's own issue date when the license is not
                    // temporary, or when no stored date exists for its number.
                    if (issueDate == null) {
                        issueDate = license.getLicenseIssueDate();
                    }

                    // Take the issue date and convert it to the internal format "YYYYMMDD"
                    Calendar issueCalendar = new GregorianCalendar();
                    issueCalendar.setTime(issueDate);

                    // Calendar months are zero-based, hence the +1. Month and day are zero-padded
                    // to two digits, so month 3 and day 5 give "0305". The four-digit year is then
                    // put in front, making the eight-character string that
                    // parseLicenseDateStringToCalendar reads back.
                    int month = issueCalendar.get(Calendar.MONTH) + 1;
                    if (month < 10) {
                        result = "0" + Integer.toString(month);
                    } else {
                        result = Integer.toString(month);
                    }

                    int day = issueCalendar.get(Calendar.DAY_OF_MONTH);
                    if (day < 10) {
                        result += "0" + Integer.toString(day);
                    } else {
                        result += Integer.toString(day);
                    }

                    result = Integer.toString(issueCalendar.get(Calendar.YEAR)) + result;
                } else if (property.equals("License Type")) {
                    int type = license.getLicenseType();

                    // Numeric type codes: 1 is TEMPORARY, 2 is EXTENDED_TRIAL and 3 is PERMANENT.
                    // Any other code leaves the result empty, and comparisons elsewhere against
                    // display names then match none of the three types.
                    switch (type) {
                        case 1:
                            result = LicenseType.TEMPORARY.getDisplayName();
                            break;
                        case 2:
                            result = LicenseType.EXTENDED_TRIAL.getDisplayName();
                            break;
                        case 3:
                            result = LicenseType.PERMANENT.getDisplayName();
                            break;
                    }
                } else if (property.equals("Copyright")) {
                    result = ProtectionSupport.getProductInfo().getCopyright();
                } else {
                    // Any other property is read directly from the license
                    result = license.getProperty(property, "");
                }
            }
        } finally {
            license = null;
        }

        return result;
    }

    /**
     * Parses custom flag properties: exactly "1" is true and exactly "0" is false. A missing
     * property comes back from getLicenseProperty as "", so it gets the "missing or invalid"
     * exception, as does any other text such as "true".
     */
    private static boolean getBooleanCustomProperty(LicenseHostPro licenseHost, String property) throws InvalidLicensePropertyException {
        String propertyValue = getLicenseProperty(licenseHost, property);
        if (propertyValue == null) {
            throw new InvalidLicensePropertyException(property + " value is missing");
        }

        if (propertyValue.equals("1")) {
            return true;
        } else if (propertyValue.equals("0")) {
            return false;
        } else {
            throw new InvalidLicensePropertyException(property + " setting is missing or invalid");
        }
    }

    /**
     * A missing property arrives as "" and fails parseInt. Absence and bad text therefore both
     * raise InvalidLicensePropertyException, with the offending value in the message.
     */
    private static int getIntegerCustomProperty(LicenseHostPro licenseHost, String property) throws InvalidLicensePropertyException {
        String propertyValue = getLicenseProperty(licenseHost, property);
        if (propertyValue == null) {
            throw new InvalidLicensePropertyException(property + " value is missing");
        }

        try {
            return Integer.parseInt(propertyValue);
        } catch (NumberFormatException nfe) {
            throw new InvalidLicensePropertyException("\"" + property + "\" value \"" + propertyValue + "\" is not a valid integer.");
        }
    }

    /**
     * Parses the eight-character YYYYMMDD form into a calendar set to 23:59:59 of that day in the
     * default time zone. Null or empty input returns null. A non-empty string shorter than eight
     * characters makes substring throw, because substring runs outside the try. Non-numeric digits
     * instead return the current date and time.
     */
    public static Calendar parseLicenseDateStringToCalendar(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }

        Calendar result = new GregorianCalendar();
        // clear() zeroes all fields, so milliseconds are zero and no part of the current time
        // leaks into the result.
        result.clear();

        String year = dateString.substring(0, 4);
        String month = dateString.substring(4, 6);
        String day = dateString.substring(6, 8);

        try {
            // The time 23:59:59 makes a date-only value cover the whole named day. Callers that
            // compare whole days remove the time again with normalizeCalendar.
            result.set(Integer.parseInt(year), Integer.parseInt(month) - 1, // Zero-based month index
                    Integer.parseInt(day), 23, 59, 59);
        } catch (Exception e) {
            return GregorianCalendar.getInstance();
        }

        return result;
    }

    /**
     * Changes the given calendar in place to midnight of its day and returns the same instance.
     * Callers that still need the original time must read it before normalizing, as
     * setStandardStateProperties does.
     */
    public static Calendar normalizeCalendar(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Example: a 30-day warning period with an expiration at any time on day D gives midnight at
     * the start of day D minus 30 days, in the default time zone. Calendar arithmetic keeps that
     * midnight across daylight-saving changes, which subtracting 30 × ONE_DAY_IN_MILLIS would not.
     */
    public static long calculateExpirationWarningStartDate(int expirationWarningDays, long expirationDate) {
        Calendar expirationDateCalendar = new GregorianCalendar();
        expirationDateCalendar.setTimeInMillis(expirationDate);

        // Move the expiration date to midnight and back by the number of warning days.
        expirationDateCalendar = normalizeCalendar(expirationDateCalendar);
        expirationDateCalendar.add(Calendar.DAY_OF_YEAR, -expirationWarningDays);

        return expirationDateCalendar.getTimeInMillis();
    }

    /**
     * Checks only temporary licenses; every other type returns 0. The result is -1 once today is
     * past the hard expiration date. Within twice the grace period, it is the number of days left,
     * counting today. Otherwise it is 0. A temporary license without an eight-character Hard
     * Expiration property throws InvalidLicensePropertyException.
     */
    public static int checkForEvaluationHardExpiration(LicenseHostPro licenseHost) throws InvalidLicensePropertyException {
        ValidationUtils.checkNull(licenseHost);

        if (licenseHost.getLicense() == null) {
            throw new IllegalStateException("The license has not been read");
        }

        int result = 0;

        if (getLicenseProperty(licenseHost, "License Type").equals(LicenseType.TEMPORARY.getDisplayName())) {
            String hardExpiration = getLicenseProperty(licenseHost, "Hard Expiration");
            if ("".equals(hardExpiration) || hardExpiration.length() != 8) /* format: YYYYMMDD */ {
                throw new InvalidLicensePropertyException("Expiration not set");
            }

            Calendar expiration = parseLicenseDateStringToCalendar(hardExpiration);

            // Drop the time of day so only the dates are compared
            expiration = normalizeCalendar(expiration);

            Calendar today = GregorianCalendar.getInstance();
            today = normalizeCalendar(today);

            // If today is later than the expiration date, in which case compareTo will return num > 0, then the evaluation has expired
            int compareResult = today.compareTo(expiration);
            boolean evaluationExpired = compareResult > 0;

            if (evaluationExpired) {
                result = -1;
            } else if (compareResult <= 0) // If today is on or before the expiration date
            {
                // For example, a 7-day grace period gives a 14-day warning window.
                int gracePeriod = licenseHost.getLicense().getGracePeriod() * 2; // Twice the grace period is the hard expiry warning period
                if (gracePeriod >= 0) {
                    // The +1 counts today. Expiration three days after today gives 3 whole days
                    // plus 1, which is 4; expiration today gives 0 + 1 = 1. A license that has not
                    // expired never reports 0 inside the window, so 0 keeps meaning "no warning".
                    long hardExpirationDaysLeft = ((expiration.getTimeInMillis() - today.getTimeInMillis()) / ONE_DAY_IN_MILLIS) + 1;

                    // If the difference between the hard expiration day and today is less than or equal to the grace period, we're in the warning (hard expiry) period.
                    // Return the difference, which is the number of days away from the expiration date.
                    if (hardExpirationDaysLeft <= gracePeriod) {
                        result = (int) hardExpirationDaysLeft;
                    }
                }
            }
        }

        return result;
    }

    /**
     * A missing or non-numeric License Version is logged and reported as incompatible rather than
     * thrown. An unread license throws IllegalStateException.
     */
    public static boolean isLicenseVersionCompatible(LicenseHostPro licenseHost) {
        ValidationUtils.checkNull(licenseHost);

        if (licenseHost.getLicense() == null) {
            throw new IllegalStateException("The license has not been read");
        }

        String licenseVersionString = getLicenseProperty(licenseHost, "License Version");
        int licenseVersion = 0;

        try {
            licenseVersion = Integer.parseInt(licenseVersionString);

            // Only the current license version is compatible.
            return (licenseVersion == 14);
        } catch (NumberFormatException nfe) {
            LOGGER.error("License version value is invalid: " + licenseVersionString);
        }

        return false;
    }

    /**
     * A fixed feature set for consultant and enterprise trials: 10 devices, no agents, every
     * feature on and a null purge age. Only LAN can vary, and only for license version 7.
     */
    public static LicenseFeatures getDefaultConsultantTrialFeatures(LicenseHostPro licenseHost, LicenseMiscProperties licenseMiscProperties) {
        boolean isDeveloperLicense = false;
        boolean isSingleUserLicense = false;
        int maxNumberOfDevices = 10;
        int maxNumberOfAgents = 0;
        int cloudEntityCount = 0;
        boolean isQosMonitoringEnabled = true;
        boolean isQosConfigurationEnabled = true;
        boolean isHistoricalFlowSupport = true;
        boolean isNetflowEnabled = true;
        boolean isRoutingEnabled = true;
        boolean isIpSlaEnabled = true;
        boolean isLanEnabled = true;

        // For license version 7, LAN stays enabled unless the LAN property is missing or invalid.
        if (licenseMiscProperties.getLicenseVersion() == 7) {
            try {
                // Only whether parsing throws matters here. The parsed value is discarded, so "0"
                // and "1" both leave LAN enabled.
                getBooleanCustomProperty(licenseHost, "LAN");
            } catch (InvalidLicensePropertyException ilpe) {
                isLanEnabled = false;
            }
        }

        boolean isPortalEnabled = true;
        Long databasePurgeAge = null;

        // Create the settings
        return new LicenseFeaturesImpl(isDeveloperLicense, isSingleUserLicense, maxNumberOfDevices, maxNumberOfAgents, cloudEntityCount, isQosMonitoringEnabled, isQosConfigurationEnabled, isHistoricalFlowSupport, isNetflowEnabled, isRoutingEnabled, isIpSlaEnabled, isLanEnabled, isPortalEnabled, databasePurgeAge);
    }

    /**
     * Developer defaults: every feature on, 10,000,000 devices (the same count used for an
     * "Unlimited" device property) and a null purge age.
     */
    public static LicenseFeatures getDefaultDeveloperFeatures() {
        boolean isDeveloperLicense = true;
        boolean isSingleUserLicense = false;
        int maxNumberOfDevices = 10000000;
        int maxNumberOfAgents = 0;
        int cloudEntityCount = 0;
        boolean isQosMonitoringEnabled = true;
        boolean isQosConfigurationEnabled = true;
        boolean isHistoricalFlowSupport = true;
        boolean isNetflowEnabled = true;
        boolean isRoutingEnabled = true;
        boolean isIpSlaEnabled = true;
        boolean isLanEnabled = true;
        boolean isPortalEnabled = true;
        Long databasePurgeAge = null;

        // Create the settings
        return new LicenseFeaturesImpl(isDeveloperLicense, isSingleUserLicense, maxNumberOfDevices, maxNumberOfAgents, cloudEntityCount, isQosMonitoringEnabled, isQosConfigurationEnabled, isHistoricalFlowSupport, isNetflowEnabled, isRoutingEnabled, isIpSlaEnabled, isLanEnabled, isPortalEnabled, databasePurgeAge);
    }

    /**
     * Free edition: 5 devices, flow and historical flow only, and a one-day purge age of
     * 86,400,000 ms. getLicenseFeatures uses this set for the free edition with or without Use
     * Defaults, so a free license's own feature properties are never read.
     */
    public static LicenseFeatures getFreeFeatures() {
        boolean isDeveloperLicense = false;
        boolean isSingleUserLicense = false;
        int maxNumberOfDevices = 5;
        int maxNumberOfAgents = 0;
        int cloudEntityCount = 0;
        boolean isQosMonitoringEnabled = false;
        boolean isQosConfigurationEnabled = false;
        boolean isHistoricalFlowSupport = true;
        boolean isNetflowEnabled = true;
        boolean isRoutingEnabled = false;
        boolean isIpSlaEnabled = false;
        boolean isLanEnabled = false;
        boolean isPortalEnabled = false;
        long databasePurgeAge = ONE_DAY_IN_MILLIS;

        // Create the settings
        return new LicenseFeaturesImpl(isDeveloperLicense, isSingleUserLicense, maxNumberOfDevices, maxNumberOfAgents, cloudEntityCount, isQosMonitoringEnabled, isQosConfigurationEnabled, isHistoricalFlowSupport, isNetflowEnabled, isRoutingEnabled, isIpSlaEnabled, isLanEnabled, isPortalEnabled, databasePurgeAge);
    }

    /**
     * "Unlimited" becomes 10,000,000. An empty or non-numeric value is logged and gives 0 devices
     * instead of an exception. A license that has not been read throws IllegalArgumentException.
     */
    private static int getMaxNumberOfDevicesFromLicense(LicenseHostPro licenseHost) throws InvalidLicensePropertyException {
        ValidationUtils.checkNull(licenseHost);

        if (licenseHost.getLicense() == null) {
            throw new IllegalArgumentException("License not read in");
        }

        int result = 0;
        String property = "Number of Devices";
        String propertyValue = getLicenseProperty(licenseHost, property);
        if (propertyValue == null) {
            throw new InvalidLicensePropertyException(property + " property is missing");
        }

        if (propertyValue.equals("Unlimited")) {
            result = 10000000;
        } else {
            try {
                result = Integer.parseInt(propertyValue);
            } catch (NumberFormatException nfe) {
                LOGGER.error("Maximum number of devices license property is invalid: " + propertyValue + ". Setting maximum number of devices to 0.");
            }
        }

        return result;
    }

    /**
     * Creates an undecorated frame centred on screen, without showing it. Dialogs use it as their
     * owner when no usable parent window exists. The caller must make it visible and dispose of
     * it.
     */
    public static JFrame getPlaceholderParentFrame(String frameTitle, Image frameIcon) {
        ValidationUtils.checkNull(frameTitle);

        JFrame frame = new JFrame(frameTitle);

        if (frameIcon != null) {
            frame.setIconImage(frameIcon);
        }

        frame.setUndecorated(true);
        UiUtils.centerWindow(frame);

        return frame;
    }

    /**
     * Shows a modal message on the calling thread, which must be the event thread; showMessage
     * ensures this. Strings are measured in a wrapping text area at the given width, while
     * components are shown as given.
     */
    private static void showMessageImpl(Component parent, String title, Object message, int type, int width) {
        if (message instanceof String) {
            JTextArea messageBox = new JTextArea();

            // Create a text area component that word wraps
            messageBox.setLineWrap(true);
            messageBox.setWrapStyleWord(true);
            messageBox.setOpaque(false);

            if (parent != null) {
                messageBox.setBackground(parent.getBackground());
                messageBox.setForeground(parent.getForeground());
            } else {
                JOptionPane temp = new JOptionPane();
                messageBox.setBackground(temp.getBackground());
                messageBox.setForeground(temp.getForeground());
                messageBox.setFont(temp.getFont());
                temp = null;
            }

            messageBox.setEditable(false);
            messageBox.setFocusable(false);

            // Measuring a one-word text at the target width gives the height of one line. That
            // height is the reference used below to decide whether the real message wraps.
            messageBox.setText("Temp");
            messageBox.setSize(width, 100); // Some arbitrary size
            int singleLineSize = messageBox.getPreferredSize().height;

            messageBox.setText((String) message);
            // Setting the width first makes the wrapping text area compute its preferred height
            // for that width; the next setSize adopts that height. For example, three wrapped
            // lines give roughly three times singleLineSize, so the text-area branch is taken.
            messageBox.setSize(width, 100); // Some arbitrary size
            messageBox.setSize(messageBox.getPreferredSize());

            JFrame tempFrame = null;

            if (parent != null && parent.isShowing() && !parent.getLocationOnScreen().equals(parent.getLocation())) {
                // If the active window (parent) is mis-reporting its location (which can happen if it was transferred via remote desktop from one machine
                // to another machine with a different resolution and size of monitors) then don't use it as the parent.
                parent = null;
            }
            if (parent == null) {
                // A visible placeholder frame gives the dialog an owner carrying the title and the
                // application icon. The frame is disposed once the modal dialog returns.
                tempFrame = getPlaceholderParentFrame(title, SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

                tempFrame.setVisible(true);
                parent = tempFrame;
            }

            if (messageBox.getSize().height == singleLineSize) {
                // The message easily fits on a single line so don't show the JTextArea
                JOptionPane.showMessageDialog(parent, message, title, type);
            } else {
                JOptionPane.showMessageDialog(parent, messageBox, title, type);
            }

            // If we use the temp frame we need to destroy it
            if (tempFrame != null) {
                tempFrame.dispose();
            }
        } else if (message instanceof Component) {
            // A component message gets only the parent's colours. Unlike the string branch, no
            // font is copied when there is no parent.
            if (parent != null) {
                ((Component) message).setBackground(parent.getBackground());
                ((Component) message).setForeground(parent.getForeground());
            }

            JFrame tempFrame = null;

            // Because of the else-if, a parent dropped here stays null and no placeholder frame is
            // created, unlike the string branch. JOptionPane then falls back to its own default
            // owner.
            if (parent != null && parent.isShowing() && !parent.getLocationOnScreen().equals(parent.getLocation())) {
                // If the active window (parent) is mis-reporting its location (which can happen if it was transferred via remote desktop from one machine
                // to another machine with a different resolution and size of monitors) then let the JOptionPane create the dialog.
                parent = null;
            } else if (parent == null) {
                tempFrame = getPlaceholderParentFrame(title, SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

                tempFrame.setVisible(true);
                parent = tempFrame;
            }

            JOptionPane.showMessageDialog(parent, message, title, type);

            // If we use the temp frame we need to destroy it
            if (tempFrame != null) {
                tempFrame.dispose();
            }
        }
    }

    /**
     * Title and message must be non-null. On the event thread, the dialog is shown and this call
     * blocks until it is closed. From any other thread, it is queued with invokeLater and this
     * call returns at once, so callers cannot rely on the user having seen the message.
     */
    public static void showMessage(final Component parent, final String title, final Object message, final int type, final int width) {
        ValidationUtils.checkNull(title);
        ValidationUtils.checkNull(message);

        if (SwingUtilities.isEventDispatchThread()) {
            showMessageImpl(parent, title, message, type, width);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showMessageImpl(parent, title, message, type, width);
                }
            });
        }
    }

    /**
     * Reads every feature from the license's custom properties. Each required flag throws
     * InvalidLicensePropertyException when it is missing or not "0" or "1"; only LAN is optional
     * and defaults to off. The agent and cloud entity counts are fixed at 0 here.
     */
    private static LicenseFeatures getAllLicenseFeatures(LicenseHostPro licenseHost, LicenseMiscProperties licenseMiscProperties) throws InvalidLicensePropertyException {
        boolean isDeveloperEdition = licenseMiscProperties.getEdition() == LicenseEdition.DEVELOPER;
        boolean isSingleUserLicense = licenseMiscProperties.getEdition() == LicenseEdition.SINGLE_USER;
        int maxNumberOfDevices = getMaxNumberOfDevicesFromLicense(licenseHost);
        int maxNumberOfAgents = 0;
        int cloudEntityCount = 0;

        // Get the boolean custom properties
        boolean isQosMonitoringEnabled = getBooleanCustomProperty(licenseHost, "QoS Monitor");
        boolean isQosConfigurationEnabled = getBooleanCustomProperty(licenseHost, "QoS Configure");

        // Config may only be enabled if monitoring is enabled.
        if (isQosConfigurationEnabled && !isQosMonitoringEnabled) {
            isQosMonitoringEnabled = true;
        }

        // Historical flow is computed before the realtime-only adjustment. Realtime Flow Only = 1
        // with Flow = 0 therefore ends with flow on but historical flow off, while Flow = 1 with
        // realtime-only 0 turns both on.
        boolean isRealtimeFlowOnly = getBooleanCustomProperty(licenseHost, "Realtime Flow Only");
        boolean isNetflowEnabled = getBooleanCustomProperty(licenseHost, "Flow");
        boolean isHistoricalFlowSupported = isNetflowEnabled && !isRealtimeFlowOnly;
        if (isRealtimeFlowOnly && !isNetflowEnabled) {
            isNetflowEnabled = true;  // Realtime flow only implies flow.
        }

        boolean isRoutingEnabled = getBooleanCustomProperty(licenseHost, "Routing");
        boolean isIpSlaEnabled = getBooleanCustomProperty(licenseHost, "IP SLA");

        boolean isLanEnabled = false;

        try {
            // Missing or invalid LAN text is swallowed here and leaves LAN off. In
            // getDefaultConsultantTrialFeatures, the same parse failure is what turns LAN off.
            isLanEnabled = getBooleanCustomProperty(licenseHost, "LAN");
        } catch (InvalidLicensePropertyException ignored) {
        }

        // The portal check below runs after the implied-flag adjustments, so QoS Configure = 1
        // alone counts as QoS enabled.
        boolean isPortalEnabled = getBooleanCustomProperty(licenseHost, "Portal");

        // Portal may only be enabled if QoS and Flow are enabled.
        if (isPortalEnabled && (!isNetflowEnabled || !isQosMonitoringEnabled)) {
            throw new InvalidLicensePropertyException("The portal cannot be enabled without both QoS and Flow enabled.");
        }

        Long databasePurgeAge = null;

        // Single user edition uses a fixed purge age.  Otherwise, read the maximum historical days from the license.
        if (isSingleUserLicense) {
            // The single-user purge age is fixed at 5 days, 432,000,000 ms, whatever the license
            // says.
            databasePurgeAge = 5L * ONE_DAY_IN_MILLIS;
        } else {
            int maxHistoricalDays = 0;
            String property = "Maximum Historical Days";
            String propertyValue = getLicenseProperty(licenseHost, property);
            if (propertyValue != null && !propertyValue.isEmpty()) {
                try {
                    maxHistoricalDays = Integer.parseInt(propertyValue);
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Maximum historical days property is invalid: " + propertyValue + ". Setting maximum historical days to 0.");
                }
            }

            // A value of 0, or a missing or invalid value, leaves the purge age null. A negative
            // value also leaves it null, since it was initialized to null. For example, 30 days
            // gives 30 × 86,400,000 = 2,592,000,000 ms, computed in long arithmetic because
            // ONE_DAY_IN_MILLIS is a long.
            if (maxHistoricalDays == 0) {
                databasePurgeAge = null;
            } else if (maxHistoricalDays > 0) // Don't store an invalid negative value
            {
                databasePurgeAge = maxHistoricalDays * ONE_DAY_IN_MILLIS;
            }
        }

        return new LicenseFeaturesImpl(isDeveloperEdition, isSingleUserLicense, maxNumberOfDevices, maxNumberOfAgents, cloudEntityCount, isQosMonitoringEnabled, isQosConfigurationEnabled, isHistoricalFlowSupported, isNetflowEnabled, isRoutingEnabled, isIpSlaEnabled, isLanEnabled, isPortalEnabled, databasePurgeAge);
    }

    /**
     * Chooses between fixed default sets and features read from the license. With no license read,
     * it returns DEFAULT_LICENSE_FEATURES. A null or NONE edition throws, and so does a Use
     * Defaults value other than "0" or "1".
     */
    public static LicenseFeatures getLicenseFeatures(LicenseHostPro licenseHost, LicenseMiscProperties licenseMiscProperties) throws InvalidLicensePropertyException {
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkNull(licenseMiscProperties);

        // If no license read in then use the default license features
        if (licenseHost.getLicense() == null) {
            return LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }

        LicenseEdition licenseEdition = licenseMiscProperties.getEdition();

        if (licenseEdition == null || licenseEdition == LicenseEdition.NONE) {
            throw new InvalidLicensePropertyException("Unrecognized license edition.");
        }

        // Get the Use Defaults license property.  Yes means that all of the defaults will be used.
        boolean useDefaults = getBooleanCustomProperty(licenseHost, "Use Defaults");

        // If the editions are defaulted, change the license features accordingly
        if (useDefaults) {
            // With defaults on, only the consultant, enterprise, developer and free editions are
            // accepted; professional, single-user and any other edition throw. A non-trial
            // consultant or enterprise license still reads its features from the license.
            switch (licenseEdition) {
                case CONSULTANT:
                case ENTERPRISE:
                    // Consultant and enterprise trials get the consultant trial defaults.
                    if (licenseMiscProperties.isTrial()) {
                        return getDefaultConsultantTrialFeatures(licenseHost, licenseMiscProperties);
                    }
                    return getAllLicenseFeatures(licenseHost, licenseMiscProperties);
                case DEVELOPER:
                    return getDefaultDeveloperFeatures();
                case FREE:
                    return getFreeFeatures();
                default:
                    throw new InvalidLicensePropertyException("Unsupported license edition: " + licenseMiscProperties.getEdition() + ".");
            }
        } else {
            // Without defaults, the free edition still gets the fixed free set, while every other
            // edition, including developer, reads its features from the license.
            if (licenseEdition == LicenseEdition.FREE) {
                return getFreeFeatures();
            }

            return getAllLicenseFeatures(licenseHost, licenseMiscProperties);
        }
    }

    /**
     * Combines license fields with the state map filled by setStandardStateProperties and the
     * given check results into a LicenseMiscPropertiesImpl. Absent state entries fall back to 0
     * for dates, -1 for warning counts and NONE for the expiration type. The host must hold a
     * license, because its grace period is read near the end.
     */
    public static LicenseMiscProperties getLicenseMiscProperties(CustomLicenseHostPro licenseHost, Map<JProtectionStateProperty, Object> stateProperties, Set<LicenseStateFailureCause> licenseStateFailureCauses, LicenseFrameworkType licenseFrameworkType, Set<LicenseStateOkWarning> licenseStateOkWarnings) {
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkNull(stateProperties);

        String licenseVersionString = getLicenseProperty(licenseHost, "License Version");
        int licenseVersion;
        try {
            // An empty or non-numeric version becomes 0 instead of failing.
            licenseVersion = Integer.parseInt(licenseVersionString);
        } catch (NumberFormatException nfe) {
            licenseVersion = 0;
        }
        String licenseNumber = getLicenseProperty(licenseHost, "License Number");
        if (licenseNumber == null || licenseNumber.isEmpty()) {
            licenseNumber = "Unknown";
        }
        LicenseType licenseType = LicenseType.getEnumFromString(getLicenseProperty(licenseHost, "License Type"));

        // The major version stored from the license itself is preferred; only when it is absent is
        // it derived from the license version and type. The compatible-versions string is always
        // built for the LEGACY framework, whatever licenseFrameworkType says.
        String licenseEmbeddedMajorVersion = (String) stateProperties.get(JProtectionStateProperty.EMBEDDED_LICENSE_MAJOR_VERSION);
        if (licenseEmbeddedMajorVersion == null) {
            licenseEmbeddedMajorVersion = LicenseUtils.getCompatibleMajorProductVersion(licenseVersion, licenseType);
        }
        String licenseCompatibleVersionsString = LicenseUtils.getLicenseVersionCompatibleProductVersions(LicenseFrameworkType.LEGACY, licenseVersion, licenseEmbeddedMajorVersion, licenseType);

        String licenseEditionString = getLicenseProperty(licenseHost, "Edition");
        LicenseEdition licenseEdition = LicenseEdition.getEnumFromString(licenseEditionString);
        Eula eula;

        // Set the EULA selection.  Without one the standard EULA is reported.
        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_EULA)) {
            eula = (Eula) stateProperties.get(JProtectionStateProperty.LICENSE_EULA);
        } else {
            eula = Eula.STANDARD;
        }

        long licenseIssueDate = 0L;

        // Read the issue date from the map
        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_ISSUE_DATE)) {
            // Each date entry is expected to be a java.util.Date, as setStandardStateProperties
            // stores it, and is reduced to epoch milliseconds here.
            licenseIssueDate = ((Date) stateProperties.get(JProtectionStateProperty.LICENSE_ISSUE_DATE)).getTime();
        }

        // Read the expiration date from the map
        LicenseExpirationType actualLicenseExpirationType = LicenseExpirationType.NONE;
        long licenseExpirationDate = 0L;

        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_EXPIRATION_DATE)) {
            licenseExpirationDate = ((Date) stateProperties.get(JProtectionStateProperty.LICENSE_EXPIRATION_DATE)).getTime();
            actualLicenseExpirationType = LicenseExpirationType.NORMAL;
        }

        long maintenanceExpirationDate = 0;

        // Set the maintenance expiration date
        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRATION_DATE)) {
            maintenanceExpirationDate = ((Date) stateProperties.get(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRATION_DATE)).getTime();
        }

        // Calculate the activation grace period as an overriding license expiration date.
        long actualExpirationDate = licenseExpirationDate;

        // A positive count of remaining activation days replaces the expiration with the end of
        // today plus that many days. For example, 3 days left gives 23:59:59 three days from now.
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
            Integer daysLeft = (Integer) stateProperties.get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);

            if ((daysLeft != null) && daysLeft > 0) {
                actualLicenseExpirationType = LicenseExpirationType.ACTIVATION_GRACE_PERIOD;

                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_YEAR, daysLeft);
                actualExpirationDate = calendar.getTimeInMillis();
            }
        }

        // Now if the license date is earlier than the grace period, use the license date.
        if ((licenseExpirationDate > 0) && (licenseExpirationDate < actualExpirationDate)) {
            actualExpirationDate = licenseExpirationDate;
        }

        // Twice the grace period, the same window checkForEvaluationHardExpiration uses for hard
        // expiry.
        int licenseExpirationWarningPeriodDays = licenseHost.getLicense().getGracePeriod() * 2;
        // -1 means no warning. These counts are present in the map only when the license check put
        // them there.
        int licenseExpirationWarningDays = -1;

        // Set the expiration warning from the days left value
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_DAYS)) {
            licenseExpirationWarningDays = (Integer) stateProperties.get(JProtectionStateProperty.REMAINING_DAYS);
        }

        int maintenanceExpiringWarningDays = -1;

        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS)) {
            maintenanceExpiringWarningDays = (Integer) stateProperties.get(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS);
        }

        boolean isLicenseMaintenanceExpired = false;

        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED)) {
            isLicenseMaintenanceExpired = (Boolean) stateProperties.get(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED);
        }

        int licenseServerConnectionFailureWarningDays = -1;
        int activationGracePeriodWarningDays = -1;

        // The raw remaining-activation count is passed on even when it is 0 or negative. The
        // expiration override above, by contrast, needs a positive count.
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
            activationGracePeriodWarningDays = (Integer) stateProperties.get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS);
        }

        // Fixed values for this framework: no server-connection warning days, and the
        // production-server flag set.
        boolean usingProductionServer = true;

        return new LicenseMiscPropertiesImpl(licenseFrameworkType, licenseVersion, licenseCompatibleVersionsString, licenseNumber, licenseType, licenseEdition, eula, licenseIssueDate, licenseExpirationDate, maintenanceExpirationDate, actualLicenseExpirationType, actualExpirationDate, licenseExpirationWarningPeriodDays, licenseExpirationWarningDays, licenseStateFailureCauses, maintenanceExpiringWarningDays, isLicenseMaintenanceExpired, licenseServerConnectionFailureWarningDays, activationGracePeriodWarningDays, licenseStateOkWarnings, ZoneId.systemDefault(), usingProductionServer);
    }

    /**
     * Returns the no-support instance when the include flag is missing, invalid or "0". Once the
     * add-on is included, the trial flag and the four agent and test limits are required and throw
     * if missing. The dates and warning days are optional.
     */
    public static LiveUxLicenseProperties getLiveUxLicenseProperties(LicenseHostPro licenseHost, LicenseMiscProperties miscProperties) throws InvalidLicensePropertyException {
        boolean includeLiveUx;

        try {
            includeLiveUx = getBooleanCustomProperty(licenseHost, "Include LiveUX");
        } catch (InvalidLicensePropertyException ilpe) {
            includeLiveUx = false;
        }

        if (includeLiveUx) {
            boolean isTrial = getBooleanCustomProperty(licenseHost, "Is LiveUX Trial");

            Long startDate;
            String startDateString = getLicenseProperty(licenseHost, "LiveUX Start Date");

            if (!"".equals(startDateString))  // Only set a start date if we have one
            {
                // The start is moved to midnight so it covers the whole start day. It is then
                // clamped so it never comes before the base license's issue date when both are
                // set. With no start property, the issue date is used directly, and that is 0 when
                // unknown.
                Calendar startDateCalendar = parseLicenseDateStringToCalendar(startDateString);
                startDateCalendar = normalizeCalendar(startDateCalendar);
                startDate = startDateCalendar.getTimeInMillis();

                // If both dates are non-zero the start date may not be before the base licensed product's issue date.
                if ((startDate > 0) && (miscProperties.getIssueDate() > 0) && (startDate < miscProperties.getIssueDate())) {
                    startDate = miscProperties.getIssueDate();
                }
            } else {
                startDate = miscProperties.getIssueDate();
            }

            Long expirationDate = null;
            Long actualExpirationDate = null;
            String expirationDateString = getLicenseProperty(licenseHost, "LiveUX Expiration Date");

            if (!"".equals(expirationDateString))  // Only set an expiration date if we have one
            {
                // Parsing gives 23:59:59 of the named day. expirationDate keeps that raw value,
                // while actualExpirationDate is clamped to the base license's actual expiration
                // when both are positive. With no property, only the actual date inherits the base
                // expiration, and both stay null when that is 0 too.
                Calendar expirationDateCalendar = parseLicenseDateStringToCalendar(expirationDateString);
                expirationDate = expirationDateCalendar.getTimeInMillis();
                actualExpirationDate = expirationDate;

                // If both dates are non-zero the expiration date may not be after the base product's expiration date.
                if ((actualExpirationDate > 0) && (miscProperties.getActualExpirationDate() > 0) && (actualExpirationDate > miscProperties.getActualExpirationDate())) {
                    actualExpirationDate = miscProperties.getActualExpirationDate();

                    // Reset the expiration calendar date to the actual expiration date.
                    expirationDateCalendar = new GregorianCalendar();
                    expirationDateCalendar.setTimeInMillis(actualExpirationDate);
                }
            } else if (miscProperties.getActualExpirationDate() > 0) {
                actualExpirationDate = miscProperties.getActualExpirationDate();
            }

            Integer expirationWarningDays = null;

            try {
                // Warning days are optional: a missing or non-numeric value leaves null.
                expirationWarningDays = getIntegerCustomProperty(licenseHost, "LiveUX Expiration Warning Days");
            } catch (InvalidLicensePropertyException ignored) {
            }

            String licenseNumber = miscProperties.getLicenseNumber();

            // The license number is taken from the base properties, so the add-on reports the same
            // number as the base license.
            return new LiveUxLicensePropertiesImpl(includeLiveUx, licenseNumber, isTrial, startDate, expirationDate, actualExpirationDate, expirationWarningDays, getLiveUxLicenseFeatures(licenseHost));
        }

        return LiveUxLicensePropertiesImpl.getNoSupportInstance();
    }

    /**
     * All four limits are required integers. The first one that is missing or non-numeric throws
     * InvalidLicensePropertyException.
     */
    public static LiveUxLicenseFeatures getLiveUxLicenseFeatures(LicenseHostPro licenseHost) throws InvalidLicensePropertyException {
        int maxGlobalAgents = getIntegerCustomProperty(licenseHost, "Max Global Agents");
        int maxPrivateAgents = getIntegerCustomProperty(licenseHost, "Max Private Agents");
        int maxTestsPerGlobalAgent = getIntegerCustomProperty(licenseHost, "Max Tests Per Global Agent");
        int maxTestsPerPrivateAgent = getIntegerCustomProperty(licenseHost, "Max Tests Per Private Agent");

        return new LiveUxLicenseFeatures(maxGlobalAgents, maxPrivateAgents, maxTestsPerGlobalAgent, maxTestsPerPrivateAgent);
    }

    /**
     * Fills the state map that getLicenseMiscProperties later reads, adding entries only when
     * values are known, so a missing entry means unknown or not applicable. Entries are only
     * added, never removed, so a reused map keeps earlier values. Throws when the state is FAILURE
     * without causes, or when a permanent non-developer license has a non-numeric Maintenance
     * Duration.
     */
    public static void setStandardStateProperties(LicenseState licenseState, Set<LicenseStateFailureCause> licenseFailureCauses, Map<JProtectionStateProperty, Object> stateProperties, CustomLicenseHostPro licenseHost, License license, File licenseFolder) throws InvalidLicensePropertyException {
        // The license failure causes may be null if the state is not failure.  Otherwise it must be set.
        ValidationUtils.checkNull(licenseState);

        if (licenseState == LicenseState.FAILURE && (licenseFailureCauses == null || licenseFailureCauses.isEmpty())) {
            throw new IllegalArgumentException("licenseFailureCauses cannot be null or empty if licenseState is set to " + licenseState);
        }

        if (licenseFailureCauses == null) {
            licenseFailureCauses = Collections.emptySet();
        }

        ValidationUtils.checkNull(stateProperties);
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkNull(licenseFolder);

        // Only the positive case is recorded: a missing CAN_DEACTIVATE entry means the license
        // cannot be deactivated.
        if (licenseHost.canDeactivateLicense()) {
            stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, Boolean.TRUE);
        }

        // Only the negative case is recorded. The probe may create the folder's parent as a side
        // effect.
        if (!doesFolderHaveWriteAccess(licenseFolder)) {
            stateProperties.put(JProtectionStateProperty.LICENSE_WRITE_ACCESS, Boolean.FALSE);
        }

        // Get the product name
        String productId = getLicenseProperty(licenseHost, "Product Name");
        if (!"".equals(productId)) {
            stateProperties.put(JProtectionStateProperty.LICENSE_PRODUCT, productId);
        }

        // Get the the embedded license major product version
        String licenseEmbeddedMajorProductVersion = getLicenseProperty(licenseHost, "Major Version");
        if (!"".equals(licenseEmbeddedMajorProductVersion)) {
            stateProperties.put(JProtectionStateProperty.EMBEDDED_LICENSE_MAJOR_VERSION, licenseEmbeddedMajorProductVersion);
        }

        // Get the the embedded license minor product version
        String licenseEmbeddedMinorProductVersion = getLicenseProperty(licenseHost, "Minor Version");
        if (!"".equals(licenseEmbeddedMinorProductVersion)) {
            stateProperties.put(JProtectionStateProperty.EMBEDDED_LICENSE_MINOR_VERSION, licenseEmbeddedMinorProductVersion);
        }

        // Set the license number
        String licenseNumber = getLicenseProperty(licenseHost, "License Number");

        if (!"".equals(licenseNumber)) {
            stateProperties.put(JProtectionStateProperty.LICENSE_NUMBER, licenseNumber);
        }

        // Get the issue date
        String issueDateString = getLicenseProperty(licenseHost, "Original License Issue Date");

        // The issue date is kept at midnight, and the maintenance calculation below depends on it.
        // An empty string gives null, which skips maintenance.
        Calendar issueDateCalendar = parseLicenseDateStringToCalendar(issueDateString);
        Date issueDate = issueDateCalendar != null ? normalizeCalendar(issueDateCalendar).getTime() : null;

        if (issueDate != null) {
            stateProperties.put(JProtectionStateProperty.LICENSE_ISSUE_DATE, issueDate);
        }

        // Get the license type and edition.
        String licenseTypeString = getLicenseProperty(licenseHost, "License Type");
        final String licenseEditionString = getLicenseProperty(licenseHost, "Edition");

        // The expiration date is skipped for a temporary license whose EULA has not been accepted.
        if (!licenseFailureCauses.contains(LicenseStateFailureCause.EULA_NOT_ACCEPTED) || !LicenseType.TEMPORARY.getDisplayName().equals(licenseTypeString)) {
            // Get the expiration date information
            Date expirationDate = licenseHost.getLicenseExpirationDate(false);

            // When the host reports no expiration date, nothing is stored, and
            // getLicenseMiscProperties then reports NONE as the expiration type unless an
            // activation grace period applies.
            if (expirationDate != null) {
                stateProperties.put(JProtectionStateProperty.LICENSE_EXPIRATION_DATE, expirationDate);
            }
        }

        // Maintenance only applies to permanent, non-developer licenses.
        if (isMaintenanceSupported(licenseTypeString, licenseEditionString)) {
            // Get the maintenance duration in months
            String maintenanceDurationString = getLicenseProperty(licenseHost, "Maintenance Duration");
            int maintenanceDuration;

            try {
                // An empty Maintenance Duration fails to parse and throws too, so
                // maintenance-capable licenses must carry this property. A value of 0 or a
                // negative value parses but skips the maintenance dates.
                maintenanceDuration = Integer.parseInt(maintenanceDurationString);
            } catch (Exception e) {
                throw new InvalidLicensePropertyException("Maintenance property is invalid.");
            }

            // The maintenance expiration date is calculated from the issue date
            if ((issueDate != null) && (maintenanceDuration > 0)) {
                // Example: an issue date at midnight with 12 months gives midnight one year later,
                // minus one day, plus 23:59:59. That is the last second of the day before the
                // anniversary.
                Calendar maintenanceExpirationDate = new GregorianCalendar();
                maintenanceExpirationDate.setTime(issueDate);
                maintenanceExpirationDate.add(Calendar.MONTH, maintenanceDuration);
                maintenanceExpirationDate.add(Calendar.DAY_OF_YEAR, -1);
                maintenanceExpirationDate.add(Calendar.HOUR_OF_DAY, 23);
                maintenanceExpirationDate.add(Calendar.MINUTE, 59);
                maintenanceExpirationDate.add(Calendar.SECOND, 59);

                // getTime() is read before checkMaintenanceState, which normalizes this same
                // calendar to midnight in place. Swapping the two calls would store the midnight
                // value instead.
                stateProperties.put(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRATION_DATE, maintenanceExpirationDate.getTime());

                checkMaintenanceState(maintenanceExpirationDate, stateProperties, licenseHost, license);
            }
        }
    }

    private static boolean isMaintenanceSupported(String licenseType, String licenseEdition) {
        // Maintenance duration only supports permanent licenses and not developer editions.  We skip the rest of them.
        return LicenseType.PERMANENT.getDisplayName().equals(licenseType) && !LicenseEdition.DEVELOPER.getDisplayName().equals(licenseEdition);
    }

    /**
     * Records REMAINING_MAINTENANCE_DAYS when 60 or fewer days remain, counting today. Once
     * maintenance has expired, it records LICENSE_MAINTENANCE_EXPIRED if the expiration notice has
     * not been given for this license number. Example: expiry ten days after today gives 10 + 1 =
     * 11 days. Before expiry, the notice flag is cleared, so after a renewal the notice is shown
     * again on the next expiry.
     */
    private static void checkMaintenanceState(Calendar expirationDate, Map<JProtectionStateProperty, Object> stateProperties, CustomLicenseHostPro licenseHost, License license) {
        Calendar today = new GregorianCalendar();

        expirationDate = normalizeCalendar(expirationDate);
        today = normalizeCalendar(today);

        // If today is later than the expiration date then maintenance has expired
        final boolean isMaintenanceExpired = today.after(expirationDate);
        int daysLeft = !isMaintenanceExpired ? (int) (((expirationDate.getTimeInMillis() - today.getTimeInMillis()) / ONE_DAY_IN_MILLIS) + 1) : 0;
        // This lookup also writes the stored flag back to secret storage, as described in
        // hasNoticeBeenGiven.
        boolean maintenanceExpirationNoticeGiven = hasNoticeBeenGiven("Maintenance Expiration", license.getLicenseNumber(), licenseHost);

        if (!isMaintenanceExpired) // If maintenance has not expired.
        {
            if (maintenanceExpirationNoticeGiven) {
                // Reset the notice given value since maintenance is no longer expired.
                setNoticeGiven("Maintenance Expiration", license.getLicenseNumber(), false, licenseHost);
            }

            // If the difference between the maintenance day and today is less than or equal to the warning period, we're in the warning period.
            // Store the difference, which is the number of days away from the expiration date.
            if (daysLeft <= 60) {
                stateProperties.put(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS, daysLeft);
            }
        } else if (!maintenanceExpirationNoticeGiven) {
            stateProperties.put(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED, Boolean.TRUE);
        }
    }

    /**
     * Headless variant: installs the first bundled key without asking.
     */
    public static void installBundledLicense(File sharedDataFolder, File appResourceFolder) throws IOException {
        installBundledLicense(sharedDataFolder, appResourceFolder, Optional.empty(), null);
    }

    /**
     * Interactive variant: asks before installing, using a confirm dialog owned by parent, which
     * the predicate casts to Window.
     */
    public static void installBundledLicense(final Component parent, File sharedDataFolder, File appResourceFolder) throws IOException {
        // Runs on the thread that calls install and blocks it until the dialog answers. The
        // one-slot queue hands the answer back from the event thread. On the event thread itself,
        // the prompt runs inline, so the answer is already queued before take().
        Predicate<Component> predicate = (dialogParent) -> {
            int dialogResult;
            ArrayBlockingQueue<Integer> dialogResultQueue = new ArrayBlockingQueue<Integer>(1);

            try {
                Runnable promptTask = new Runnable() {
                    public void run() {
                        String title = "Install Bundled License?";
                        String message = "No license is currently installed. Would you like to install the bundled temporary license?\n\nIf you select \"No\" you will be prompted to select a license file.";

                        dialogResultQueue.add(SDFConfirmDialog.showSDFConfirmationDialog(null, (Window) dialogParent, null, message, title, 70));
                    }
                };

                if (SwingUtilities.isEventDispatchThread()) {
                    promptTask.run();
                } else {
                    SwingUtilities.invokeLater(promptTask);
                }

                // take() blocks until the prompt adds its answer. An interruption is logged at
                // debug level and treated as No.
                dialogResult = dialogResultQueue.take();
            } catch (InterruptedException ie) {
                LOGGER.debug("", ie);

                // Pretend that they selected no
                dialogResult = JOptionPane.NO_OPTION;
            }

            // Only an explicit Yes installs the license; every other result declines.
            return dialogResult == JOptionPane.YES_OPTION;
        };

        installBundledLicense(sharedDataFolder, appResourceFolder, Optional.of(predicate), parent);
    }

    /**
     * Creates the installed folder if needed. Throws IllegalStateException when a key already
     * exists in the installed or upgrade folder. Otherwise copies one bundled .key file to
     * installed/license.key. A missing bundle folder, or one with no .key files, installs nothing
     * and reports nothing.
     */
    private static <T> void installBundledLicense(File sharedDataFolder, File appResourceFolder, Optional<Predicate<T>> predicate, T predicateInput) throws IOException {
        ValidationUtils.checkNull(sharedDataFolder);
        ValidationUtils.checkNull(appResourceFolder);

        File bundledDir = new File(appResourceFolder, "license");
        File installedDir = getInstalledLicenseFolderName(sharedDataFolder);
        File upgradeDir = getUpgradeLicenseFolderName(sharedDataFolder);

        // Throws IOException when mkdirs reports failure or the folder still does not exist
        // afterwards.
        if (!installedDir.exists() && (!installedDir.mkdirs() || !installedDir.exists())) {
            throw new IOException(String.format("Failed to create license directory: %s", installedDir));
        }

        File installedLicense = new File(installedDir, "license.key");
        File upgradeLicense = new File(upgradeDir, "license.key");

        // Don't perform the installation if the installed license or the upgrade license exists
        if (installedLicense.exists() || upgradeLicense.exists()) {
            throw new IllegalStateException(
                    "Cannot install bundled traditional trial license because another license is already installed.");
        }

        // Install default traditional trial license if it is bundled.
        File[] bundledLicenses = bundledDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Files are matched by name suffix alone, so any entry whose name ends in ".key"
                // qualifies.
                return pathname.getName().endsWith(".key");
            }
        });

        if (bundledLicenses != null && bundledLicenses.length > 0) {
            // Either always install a bundled license
            // Or ask before installing if the user interface exists.
            if (!predicate.isPresent() || predicate.get().test(predicateInput)) {
                // With several bundled keys, the first one listFiles returns is used.
                // File.listFiles guarantees no particular order.
                File bundledLicense = bundledLicenses[0];

                FileUtils.copyFile(bundledLicense, installedLicense);
            }
        }
    }

    /**
     * Copies installed/license.key into the upgrade folder, creating that folder, only when an
     * installed key exists and no upgrade key does yet. Returns true only after a successful copy.
     * An existing upgrade key, a missing installed key or an I/O error gives false.
     */
    public static boolean copyInstallLicenseToUpgradeFolder(File sharedDataFolder) {
        ValidationUtils.checkNull(sharedDataFolder);

        File installLicense = new File(getInstalledLicenseFolderName(sharedDataFolder), "license.key");
        File upgradeLicense = new File(getUpgradeLicenseFolderName(sharedDataFolder), "license.key");

        if (!upgradeLicense.exists() && installLicense.exists()) {
            try {
                upgradeLicense.getParentFile().mkdirs();
                upgradeLicense.createNewFile();

                FileUtils.copyFile(installLicense, upgradeLicense);

                return true;
            } catch (IOException ioe) {
                LOGGER.error("An error occurred while copying the installed license to the upgrade area.", ioe);
            }
        }

        return false;
    }

    /**
     * Applies pending changes in the installed folder. A "delete" marker file next to an installed
     * key removes both. Then an upgrade key, if present, is copied over the installed key and
     * removed. Returns false when the copy fails or the upgrade key cannot be deleted afterwards,
     * and true when there was nothing to move.
     */
    public static boolean reconcileUpgradedLicense(File sharedDataFolder) {
        ValidationUtils.checkNull(sharedDataFolder);

        // Reconcile the license
        File installedFolder = getInstalledLicenseFolderName(sharedDataFolder);
        File installLicense = new File(installedFolder, "license.key");
        File deleteFile = new File(installedFolder, "delete");
        File upgradeLicense = new File(getUpgradeLicenseFolderName(sharedDataFolder), "license.key");

        // If the delete file and the installed license are both present, delete both of them.
        if (deleteFile.exists() && installLicense.exists()) {
            if (!deleteFile.delete()) {
                LOGGER.error("Unable to delete 'delete' file.");
            }

            if (!installLicense.delete()) {
                LOGGER.error("Unable to delete license file.");
            }
        }

        // If the upgrade copy of the license exists it trumps the install folder contents.
        if (upgradeLicense.exists()) {
            // Copy the upgrade license on top of the installed license.
            try {
                // Copying before deleting means that a failed copy leaves the upgrade key in place
                // for a later attempt.
                FileUtils.copyFile(upgradeLicense, installLicense);
            } catch (IOException ioe) {
                LOGGER.error("An error occurred while moving the upgrade license to the installed area.", ioe);

                return false;
            }

            // Finally, if the copy was successful, delete the upgrade folder file.
            return upgradeLicense.delete();
        }

        return true;
    }

    /**
     * Checks both license folders and decides which one is in effect. If the upgrade key is
     * missing, the result is NORMAL. If the installed key is missing, the upgrade key is moved in
     * and NORMAL is returned even if the move fails. If both exist, UPGRADE is returned when
     * moving is not allowed or LicenseUtils reports a downgrade; otherwise the key is moved and
     * NORMAL returned only if the move succeeds.
     */
    public static LicenseUpgradeMode checkLicenseUpgradeState(String source, File sharedDataFolder, boolean moveLicenseWhenAppropriate, HeadlessProtectionSupport normalLicensing, HeadlessProtectionSupport upgradeLicensing) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(sharedDataFolder);
        ValidationUtils.checkNull(normalLicensing);
        ValidationUtils.checkNull(upgradeLicensing);

        // Get the state of the install license
        LicenseCheckResult<JProtectionStateProperty> normalResult = normalLicensing.checkLicenseState(source);
        LicenseCheckResult<JProtectionStateProperty> upgradeResult = upgradeLicensing.checkLicenseState(source);

        // Each side counts as missing only through the LICENSE_MISSING cause, so a key that is
        // present but invalid still counts as present.
        boolean normalMissing = normalResult.getLicenseFailureCauses().contains(LicenseStateFailureCause.LICENSE_MISSING);
        boolean upgradeMissing = upgradeResult.getLicenseFailureCauses().contains(LicenseStateFailureCause.LICENSE_MISSING);

        // If the upgrade license is missing then the normal mode is returned.
        if (upgradeMissing) {
            return LicenseUpgradeMode.NORMAL;
        } else if (normalMissing) // The normal license is missing so reconcile and return normal mode
        {
            // Reconcile and return normal mode
            reconcileUpgradedLicense(sharedDataFolder);

            return LicenseUpgradeMode.NORMAL;
        } else if (moveLicenseWhenAppropriate) {
            // Only move the upgrade license into place if it is not a downgrade.
            if (LicenseUtils.isUpgradeLicenseADowngrade(normalResult.getLicenseFeatures(), normalResult.getLicenseMiscProperties(), upgradeResult.getLicenseFeatures(), upgradeResult.getLicenseMiscProperties())) {
                return LicenseUpgradeMode.UPGRADE;
            } else {
                boolean success = reconcileUpgradedLicense(sharedDataFolder);

                if (success) {
                    return LicenseUpgradeMode.NORMAL;
                } else {
                    return LicenseUpgradeMode.UPGRADE;
                }
            }
        } else {
            return LicenseUpgradeMode.UPGRADE;
        }
    }

    /**
     * Builds one headless checker for each folder and shuts both down in finally, so they are
     * released even when the check throws.
     */
    public static LicenseUpgradeMode checkLicenseUpgradeState(String source, File sharedDataFolder, boolean moveLicenseWhenAppropriate) throws IOException {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(sharedDataFolder);

        HeadlessProtectionSupport normalLicensing = new HeadlessProtectionSupport(sharedDataFolder, getInstalledLicenseFolderName(sharedDataFolder), false, 2000);
        HeadlessProtectionSupport upgradeLicensing = new HeadlessProtectionSupport(sharedDataFolder, getUpgradeLicenseFolderName(sharedDataFolder), false, 2000);

        try {
            return checkLicenseUpgradeState(source, sharedDataFolder, moveLicenseWhenAppropriate, normalLicensing, upgradeLicensing);
        } finally {
            normalLicensing.shutDown();
            upgradeLicensing.shutDown();
        }
    }

    /**
     * Returns the folder callers should read the license from, moving a waiting upgrade key into
     * place when allowed. It uses the shared application data folder, and this class's simple name
     * as the check source.
     */
    public static File getAdjustedLicenseInstallationFolder() throws IOException {
        LicenseUpgradeMode licenseMode = checkLicenseUpgradeState(ProtectionSupportUtils.class.getSimpleName(), FileManagement.getSharedAppDataDir(), true);

        if (licenseMode == LicenseUpgradeMode.NORMAL) {
            return getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir());
        } else {
            return getUpgradeLicenseFolderName(FileManagement.getSharedAppDataDir());
        }
    }

    /**
     * Attaches the shared storages to the host: the file store (sharedDataFolder/data/db.dat)
     * first and the preferences store second. The current list size decides what is added, so
     * calling this again on the same host adds nothing. A host that already had one storage of its
     * own gets only the preferences store. The storages are created on the first call, and later
     * sharedDataFolder values do not change where the file store lives.
     */
    public static void initSecretStorages(LicenseHost licenseHost, File sharedDataFolder) {
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkNull(sharedDataFolder);

        synchronized (SECRET_STORAGE_LOCK) {
            if (FILE_SECRET_STORAGE == null) {
                String sharedLicenseDataFolder = sharedDataFolder + File.separator + "data";
                FILE_SECRET_STORAGE = (FileSecretStorage) new FileSecretStorage.Provider(sharedLicenseDataFolder, "db.dat", false).create();
            }

            if (licenseHost.getSecretStorages().isEmpty()) {
                licenseHost.addSecretStorage(FILE_SECRET_STORAGE);
            }

            if (PREFS_SECRET_STORAGE == null) {
                PREFS_SECRET_STORAGE = (PreferencesSecretStorage) new PreferencesSecretStorage.Provider("com/actionpacked/liveaction", false).create();
            }

            if (licenseHost.getSecretStorages().size() == 1) {
                licenseHost.addSecretStorage(PREFS_SECRET_STORAGE);
            }
        }
    }

    /**
     * Returns a new, mutable map that callers can merge into the state properties. The digest
     * check runs on each call.
     */
    public static Map<JProtectionStateProperty, Object> checkForGeneralFailureCases(LicenseHostPro licenseHost) {
        ValidationUtils.checkNull(licenseHost);

        Map<JProtectionStateProperty, Object> result = new HashMap<>();

        // The integrity check runs but its result is currently not acted upon.
        if (!IntegritySupport.checkDigest()) {
        }

        return result;
    }

    /**
     * Counts the days to expiration, with today included: expiry tomorrow gives 2 and expiry today
     * gives 1. Past dates bottom out at -1. With LEGACY, one day past gives -(1 - 1) = 0 and two
     * or more days give -1; other frameworks give -1 from the first day past. Times of day are
     * removed on both sides first.
     */
    public static int getLicenseExpireDaysLeft(final Date expirationDate, LicenseFrameworkType licenseFrameworkType) {
        Calendar today = new GregorianCalendar();
        today = normalizeCalendar(today);

        Calendar expiration = new GregorianCalendar();
        expiration.setTime(expirationDate);

        expiration = normalizeCalendar(expiration);

        int daysLeft;

        // Date is after today, in othe words it's in the future
        if (expiration.after(today)) {
            // Integer division by whole days drops small time differences such as daylight savings adjustments.
            long diff = expiration.getTimeInMillis() - today.getTimeInMillis();

            // For example, expiration three days ahead gives 3 + 1 = 4.
            daysLeft = (int) (diff / ONE_DAY_IN_MILLIS) + 1;
        } else if (expiration.equals(today)) {
            // Today is the expiration day
            daysLeft = 1;
        } else // The license expired in the past
        {
            // The difference should never be negative
            long diff = today.getTimeInMillis() - expiration.getTimeInMillis();

            // Legacy licensing adds one day back to the negative result.
            if (licenseFrameworkType == LicenseFrameworkType.LEGACY) {
                daysLeft = -((int) (diff / ONE_DAY_IN_MILLIS) - 1);
            } else
            {
                daysLeft = -((int) (diff / ONE_DAY_IN_MILLIS));
            }
        }

        // We can never have less than -1 days left
        if (daysLeft < -1) {
            daysLeft = -1;
        }

        return daysLeft;
    }

    /**
     * Sets LICENSE_EULA from the reader's license, or removes it when the reader has no license. A
     * Custom EULA property of "1" takes precedence. Otherwise, type codes 1 and 2, which
     * getLicenseProperty names temporary and extended trial, give the trial EULA. The flag is read
     * through licenseHost while the type comes from the reader's license, so the host must be
     * non-null.
     */
    public static void setEulaStateProperty(LicenseHostPro licenseHost, LicenseReader licenseReader, Map<JProtectionStateProperty, Object> stateProperties) {
        ValidationUtils.checkNull(licenseReader);
        ValidationUtils.checkNull(stateProperties);

        License license = licenseReader.getLicense();

        if (license != null) {
            Eula eula;
            // A custom EULA flag selects the subscription EULA; otherwise trials get the trial EULA and the rest the standard one.
            if ("1".equals(getLicenseProperty(licenseHost, "Custom EULA"))) {
                eula = Eula.SUBSCRIPTION;
            } else {
                int licenseType = license.getLicenseType();
                boolean isTrial = (licenseType == 1) || (licenseType == 2);

                if (isTrial) {
                    eula = Eula.TRIAL;
                } else {
                    eula = Eula.STANDARD;
                }
            }
            stateProperties.put(JProtectionStateProperty.LICENSE_EULA, eula);
        } else {
            stateProperties.remove(JProtectionStateProperty.LICENSE_EULA);
        }
    }

    // Checks whether the given notice was already given for the specified license number.

    public static boolean hasNoticeBeenGiven(String noticeId, String licenseNumber, LicenseHostPro licenseHost) {
        // Only the exact string "Yes" counts; "No", a missing entry or anything else gives false.
        // Keys have the form "<noticeId> [<licenseNumber>]", with a space before the bracket,
        // matching setNoticeGiven.
        boolean equals;

        synchronized (SECRET_STORAGE_LOCK) {
            // If the notice was already given, return that information.  If not, then return false.
            String hasNoticeBeenGivenString = licenseHost.loadSecretStorageProperty(noticeId + " [" + licenseNumber + "]", "");

            // Write a stored value back to the secret storage.
            if (!"".equals(hasNoticeBeenGivenString))
            {
                // The value is saved back unchanged. Unlike setNoticeGiven, no commitSecretStorage
                // call follows here.
                licenseHost.saveSecretStorageProperty(noticeId + " [" + licenseNumber + "]", hasNoticeBeenGivenString);
            }

            equals = "Yes".equals(hasNoticeBeenGivenString);
        }

        return equals;
    }

    /**
     * Stores "Yes" or "No" under the same key form that hasNoticeBeenGiven reads, then commits
     * every storage. An empty license number is rejected, since it would give one key shared by
     * all licenses.
     */
    public static void setNoticeGiven(String noticeId, String licenseNumber, boolean noticeGiven, LicenseHostPro licenseHost) {
        ValidationUtils.checkNull(licenseHost);
        ValidationUtils.checkEmptyString(licenseNumber);

        synchronized (SECRET_STORAGE_LOCK) {
            licenseHost.saveSecretStorageProperty(noticeId + " [" + licenseNumber + "]", noticeGiven ? "Yes" : "No");
            commitSecretStorage(licenseHost);
        }
    }

    /**
     * Moves cloud-license.key from the folder for license version 11 to the current cloud license
     * folder. Nothing happens when the new file already exists or the old one is absent, so
     * repeated calls do nothing once the move is done. A failed move is only logged.
     */
    public static void handle60To61CloudLicenseFolderMigration(File sharedDataFolder) {
        // Move the cloud license to the new folder if present.
        File newCloudLicenseFile = new File(LicenseUtils.getCloudLicenseFolderName(sharedDataFolder), "cloud-license.key");
        File oldCloudLicenseFile = new File(get60CloudLicenseFolderName(sharedDataFolder), "cloud-license.key");

        // Only do this if the new cloud license file does not exist yet.
        if (!newCloudLicenseFile.exists() && oldCloudLicenseFile.exists()) {
            //Move the cloud license in to the new folder
            try {
                FileUtils.moveFileWithReplace(oldCloudLicenseFile, newCloudLicenseFile);   // Put the cloud license in the folder
            } catch (IOException e) {
                LOGGER.error("Unable to migrate the cloud license to the updated location. The cloud license might have to be re-activated.");
            }
        }
    }

    /**
     * Uses the same path scheme as the installed license folder, but for license version 11.
     */
    private static File get60CloudLicenseFolderName(File sharedDataFolder) {
        return getInstalledLicenseVersionedFolderName(sharedDataFolder, 11);
    }

    /**
     * A valid license never disables polling. An invalid license disables it at once unless its
     * failure causes include time expiry. A time-expired license keeps polling until more than 7
     * whole days have passed since its actual expiration date: 7 days still polls, 8 disables.
     */
    public static boolean shouldPollingBeDisabledDueToInvalidLicense(LicenseMiscProperties licenseMiscProperties) {
        boolean disablePolling = false;
        Set<LicenseStateFailureCause> licenseFailureCauses = licenseMiscProperties.getLicenseFailureCauses();

        if (!licenseMiscProperties.isLicenseValid()) {
            if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED)) {
                // Give an invalid license a 7 day grace period.
                try {
                    // The actual expiration date is epoch milliseconds. It is turned into a
                    // calendar and moved to midnight so that whole days are compared.
                    Calendar expirationDate = normalizeCalendar(DateUtils.toCalendar(new Date(licenseMiscProperties.getActualExpirationDate())));

                    Calendar today = new GregorianCalendar();
                    today = normalizeCalendar(today);

                    // The difference should never be negative
                    long diff = today.getTimeInMillis() - expirationDate.getTimeInMillis();

                    // Disable polling if the expiration date was more than 7 days ago.
                    long diffDays = diff / ONE_DAY_IN_MILLIS;

                    if (diffDays > 7L) {
                        disablePolling = true;
                    }
                } catch (Exception e) {
                    // A failure while computing the dates is logged and leaves polling enabled.
                    LOGGER.error("", e);
                }
            } else {
                disablePolling = true;
            }
        }

        return disablePolling;
    }

    private static Object buildLicenseDatesLogMessage(long licenseExpirationDate, long actualExpirationDate) {
        // Formats both epoch-millisecond values with the standard date-time pattern into a single
        // log line.
        return "***LicenseService*** licenseExpirationDate=" + Formats.getStandardDateTimeFormat().format(licenseExpirationDate) + ", actualExpirationDate=" + Formats.getStandardDateTimeFormat().format(actualExpirationDate);
    }
}
