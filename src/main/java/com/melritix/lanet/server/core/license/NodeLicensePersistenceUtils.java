/*
 * Converts a license check result to and from a PropNode tree, and turns failure causes into a
 * readable reason phrase. restoreGenericLicenseCheckResult reads a licenseState child, which holds
 * the state string and optional child nodes named after each warning and failure cause. It then
 * reads the sibling licenseFeatures and licenseMiscProperties children through
 * restoreLicenseFeatures and restoreLicenseMiscProperties, passing the parsed cause and warning
 * sets to the latter. persistGenericLicenseCheckResult writes the same layout and delegates to the
 * two matching persist methods. Each persist method writes nothing when its value equals the
 * matching LicenseConstants default, and each restore method returns that default when its child
 * is absent or a read throws.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.Eula;
import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;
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
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicensePropertiesImpl;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.text.Formats;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public class NodeLicensePersistenceUtils {

    /**
     * Logs the reason for each failure cause in getLicenseStateFailureCauseMessage, and logs read
     * errors in the restore methods before they fall back to defaults.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Child node names under the license properties node. The restore and persist methods both use
     * them, so renaming one changes the stored layout and earlier stored trees will no longer be
     * found. LICENSE_STATE_NODE is also the key of the state string inside its own child.
     */
    public static final String LICENSE_PROPERTIES_NODE = "licenseProperties";
    public static final String LICENSE_STATE_NODE = "licenseState";
    public static final String LICENSE_FEATURES_NODE = "licenseFeatures";
    public static final String LICENSE_MISC_PROPERTIES_NODE = "licenseMiscProperties";

    private NodeLicensePersistenceUtils() {
    }

    /**
     * Builds a lower-case reason phrase for a FAILURE or NOT_SET result and logs a matching
     * message each time it is called. For FAILURE, OTHER wins outright; otherwise causes are
     * tested in a fixed priority order and only the first match adds a reason. For example, causes
     * {LICENSE_MISSING, LICENSE_CORRUPTED} yield the corrupted reason because that test comes
     * earlier. Any other state, or a cause set that matches no branch, returns an empty string.
     * Both arguments must be non-null.
     */
    public static String getLicenseStateFailureCauseMessage(TimeService timeService, GenericLicenseCheckResult genericLicenseCheckResult) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(genericLicenseCheckResult);

        String shutdownReason;

        if (genericLicenseCheckResult.getLicenseState().equals(LicenseState.FAILURE)) {
            Set<LicenseStateFailureCause> licenseFailureCauses = genericLicenseCheckResult.getLicenseFailureCauses();
            // OTHER short-circuits the whole priority chain, so it hides every other cause in the
            // same set, and no message is logged for it.
            if (licenseFailureCauses.contains(LicenseStateFailureCause.OTHER)) {
                shutdownReason = "an unknown failure occurred when checking the license";
            } else {
                List<String> shutdownReasons = new ArrayList<>(licenseFailureCauses.size());
                // The key/secret reason needs both DEACTIVATED and INVALID_KEY_AND_SECRET.
                // INVALID_KEY_AND_SECRET alone matches none of the branches below and ends with an
                // empty reason.
                if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) &&
                        licenseFailureCauses.contains(LicenseStateFailureCause.INVALID_KEY_AND_SECRET)) {
                    LOGGER.error("The license key/secret has become invalid.");
                    shutdownReason = "the license key/secret has become invalid";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) ||
                        licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING)) {
                    LOGGER.error("The license has been deactivated. It can be re-activated or another license can be installed.");
                    shutdownReason = "the installed license has been deactivated";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.NEEDS_ACTIVATION)) {
                    LOGGER.error("The license needs to be activated.");
                    shutdownReason = "the installed license needs to be activated";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_YET_VALID)) {
                    long startDate = genericLicenseCheckResult.getLicenseMiscProperties().getIssueDate();
                    if (genericLicenseCheckResult.getLicenseMiscProperties().isTrial() && startDate > timeService.getCurrentTimeMillis()) {
                        LOGGER.warn("The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate) + ".");
                        shutdownReason = "the license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate);
                        shutdownReasons.add(shutdownReason);
                    }
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED) ||
                        licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_USES_EXPIRED)) {
                    long startDate = genericLicenseCheckResult.getLicenseMiscProperties().getIssueDate();
                    if (genericLicenseCheckResult.getLicenseMiscProperties().isTrial() && startDate > timeService.getCurrentTimeMillis()) {
                        LOGGER.warn("The license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate) + ".");
                        shutdownReason = "the license is only valid starting from " + LicenseUtils.getFormattedLicenseDate(startDate);
                        shutdownReasons.add(shutdownReason);
                    }
                    else {
                        LOGGER.error("The license has expired.");
                        shutdownReason = "the license has expired";
                        shutdownReasons.add(shutdownReason);
                    }
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_PRODUCT_COMPATIBLE)) {
                    LOGGER.error("The license is not product compatible with the software.");
                    shutdownReason = "the installed license is not product compatible with the software";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE)) {
                    LOGGER.error("The license is not compatible with this version of the software.");
                    shutdownReason = "the installed license is not version compatible with the software";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.EULA_NOT_ACCEPTED)) {
                    LOGGER.error("The license contact information has not been entered.");
                    shutdownReason = "the license contact information has not been entered";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_CORRUPTED)) {
                    LOGGER.error(LicenseStrings.LICENSE_CORRUPT_MSG);
                    shutdownReason = LicenseStrings.LICESE_CORRUPT_SHUTDOWN_REASON;
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISSING)) {
                    LOGGER.error("No license is installed.");
                    shutdownReason = "there is no installed license";
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISCONFIGURATION)) {
                    LOGGER.error(LicenseStrings.LICENSE_MISCONFIGURED_MSG);
                    shutdownReason = LicenseStrings.LICENSE_MISCONFIGURED_SHUTDOWN_REASON;
                    shutdownReasons.add(shutdownReason);
                }
                else if (licenseFailureCauses.contains(LicenseStateFailureCause.CLOUD_LICENSE_SERVER_CONNECTION_FAILURE)) {
                    LOGGER.error(LicenseStrings.LICENSE_SERVER_COMMUNICATION_FAILURE_MSG);
                    shutdownReason = LicenseStrings.LICENSE_SERVER_COMMUNICATION_FAILURE_SHUTDOWN_REASON;
                    shutdownReasons.add(shutdownReason);
                }

                // A single collected reason is returned unchanged as the phrase.
                if (shutdownReasons.size() == 1) {
                    shutdownReason = shutdownReasons.get(0);
                }
                else if (shutdownReasons.size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    Iterator<String> iterator = shutdownReasons.iterator();
                    sb.append(iterator.next());
                    while (iterator.hasNext()) {
                        sb.append(", ");
                        String reason = iterator.next();
                        if (!iterator.hasNext()) {
                            sb.append("and ");
                        }
                        sb.append(reason);
                    }
                    shutdownReason = sb.toString();
                }
                else {
                    // Empty when no branch added a reason, such as a not-yet-valid non-trial
                    // license, an empty cause set, or a set holding only causes not tested above.
                    shutdownReason = "";
                }
            }
        }
        else if (genericLicenseCheckResult.getLicenseState().equals(LicenseState.NOT_SET)) {
            shutdownReason = "the license state has not been established";
        }
        else {
            shutdownReason = "";
        }

        return shutdownReason;
    }

    /**
     * Rebuilds a GenericLicenseCheckResult from the layout that persistGenericLicenseCheckResult
     * writes. An absent licenseState child, an unrecognised state string, or an exception while
     * reading yields DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT. Features and misc properties are
     * read from siblings of the licenseState child, not from inside it.
     */
    public static GenericLicenseCheckResult restoreGenericLicenseCheckResult(
            PropNode licensePropertiesNode) {

       ValidationUtils.checkNull(licensePropertiesNode);

        GenericLicenseCheckResult genericLicenseCheckResult;
        try {
            if (licensePropertiesNode.hasChild(LICENSE_STATE_NODE)) {
                PropNode licenseStateNode = licensePropertiesNode.getChild(LICENSE_STATE_NODE);
                // The state string sits under a key with the same name as its enclosing child,
                // matching the putString call in persistGenericLicenseCheckResult.
                String licenseStateString = licenseStateNode.getString(LICENSE_STATE_NODE);
                LicenseState licenseState = LicenseState.getEnumFromString(licenseStateString);
                // A null from getEnumFromString sends the method to the default result instead of
                // building a partial one.
                if (licenseState != null) {
                    // LinkedHashSet keeps the warnings in the order their child nodes are
                    // iterated.
                    Set<LicenseStateOkWarning> licenseStateOkWarnings = new LinkedHashSet<>();
                    if (licenseStateNode.hasChild("licenseStateOkWarnings")) {
                        PropNode licenseStateOkWarningsNode = licenseStateNode.getChild("licenseStateOkWarnings");
                        Iterable<PropNode> list = licenseStateOkWarningsNode.getChildren();
                        for (PropNode licenseStateOkWarningNode : list) {
                            // Each warning is stored as the name of a child node, written from
                            // toString() on persist. A name that maps to no warning is dropped.
                            String licenseStateOkWarningString = licenseStateOkWarningNode.getName();
                            LicenseStateOkWarning licenseStateOkWarning = LicenseStateOkWarning.getEnumFromString(licenseStateOkWarningString);
                            if (licenseStateOkWarning != null) {
                                licenseStateOkWarnings.add(licenseStateOkWarning);
                            }
                        }
                    }
                    
                    Set<LicenseStateFailureCause> licenseStateFailureCauses = new LinkedHashSet<>();
                    if (licenseStateNode.hasChild("licenseStateFailureCauses")) {
                        PropNode licenseStateFailureCausesNode = licenseStateNode.getChild("licenseStateFailureCauses");
                        Iterable<PropNode> list = licenseStateFailureCausesNode.getChildren();
                        for (PropNode licenseStateFailureCauseNode : list) {
                            // Causes are read by name with getEnumFromName, while persist writes
                            // them with toString(). A name that maps to no cause is kept as OTHER
                            // rather than dropped, so getLicenseStateFailureCauseMessage then
                            // reports an unknown failure.
                            String licenseStateFailureCauseString = licenseStateFailureCauseNode.getName();
                            LicenseStateFailureCause licenseStateFailureCause = LicenseStateFailureCause.getEnumFromName(licenseStateFailureCauseString);
                            if (licenseStateFailureCause != null) {
                                licenseStateFailureCauses.add(licenseStateFailureCause);
                            } else {
                                licenseStateFailureCauses.add(LicenseStateFailureCause.OTHER);
                            }
                        }
                    }
                    
                    // Both sets are built before this point because restoreLicenseMiscProperties
                    // needs them. The misc properties then carry the same causes and warnings as
                    // the result.
                    LicenseFeatures licenseFeatures = restoreLicenseFeatures(licensePropertiesNode);
                    LicenseMiscProperties licenseMiscProperties = restoreLicenseMiscProperties(licensePropertiesNode, licenseStateFailureCauses, licenseStateOkWarnings);
                    // Live UX properties are not stored, so every restored result gets the
                    // no-support instance.
                    genericLicenseCheckResult = new GenericLicenseCheckResult(licenseState, licenseStateOkWarnings, licenseStateFailureCauses, licenseFeatures, licenseMiscProperties, LiveUxLicensePropertiesImpl.getNoSupportInstance());
                } else {
                    genericLicenseCheckResult = LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
                }
            } else {
                genericLicenseCheckResult = LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
            }
        } catch (Exception e) {
            LOGGER.warn("A problem occurred while attempting to read the license settings. Using default settings.", e);
            genericLicenseCheckResult = LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
        }
        return genericLicenseCheckResult;
    }

    /**
     * Writes the result under licensePropertiesNode in the layout that
     * restoreGenericLicenseCheckResult reads. A result equal to
     * DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT writes nothing. That includes no features or misc
     * properties, since those persist calls sit inside the same check.
     */
    public static void persistGenericLicenseCheckResult(PropNode licensePropertiesNode,
            GenericLicenseCheckResult genericLicenseCheckResult) {
        ValidationUtils.checkNull(licensePropertiesNode);
        ValidationUtils.checkNull(genericLicenseCheckResult);
        
        if (!genericLicenseCheckResult.equals(LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT)) {
            PropNode licenseStateNode = licensePropertiesNode.addOrReplaceChild(LICENSE_STATE_NODE);

            // only written when not empty
            if (!genericLicenseCheckResult.getLicenseOkWarnings().isEmpty()) {
                PropNode licenseStateOkWarningsNode = licenseStateNode.addOrReplaceChild("licenseStateOkWarnings");
                for (LicenseStateOkWarning licenseStateOkWarning : genericLicenseCheckResult.getLicenseOkWarnings()) {
                    // Each warning becomes a child named by its toString(), which restore maps
                    // back with getEnumFromString.
                    licenseStateOkWarningsNode.addChild(licenseStateOkWarning.toString());
                }
            }
            
            // Like the warnings, the causes child is skipped for an empty set. Restore reads a
            // missing child as an empty set, so both forms restore the same way.
            if (!genericLicenseCheckResult.getLicenseFailureCauses().isEmpty()) {
                PropNode licenseStateFailureCausesNode = licenseStateNode.addOrReplaceChild("licenseStateFailureCauses");
                for (LicenseStateFailureCause licenseStateFailureCause : genericLicenseCheckResult.getLicenseFailureCauses()) {
                    licenseStateFailureCausesNode.addChild(licenseStateFailureCause.toString());
                }
            }
            
            // The state string goes inside the licenseState child, under a key that shares that
            // child's name.
            licenseStateNode.putString(LICENSE_STATE_NODE, genericLicenseCheckResult.getLicenseState().toString());
            // Features and misc properties are written as siblings of licenseState. Each applies
            // its own default check, so either can be skipped even when the state is written.
            persistLicenseFeatures(licensePropertiesNode, genericLicenseCheckResult.getLicenseFeatures());
            persistLicenseMiscProperties(licensePropertiesNode, genericLicenseCheckResult.getLicenseMiscProperties());
        }
    }

    /**
     * Reads the licenseFeatures child, and each missing key falls back to the matching value of
     * DEFAULT_LICENSE_FEATURES. An absent child, or an exception during reading, returns
     * DEFAULT_LICENSE_FEATURES itself.
     */
    public static LicenseFeatures restoreLicenseFeatures(PropNode licensePropertiesNode) {
        ValidationUtils.checkNull(licensePropertiesNode);

        LicenseFeatures licenseFeatures;
        try {
            if (licensePropertiesNode.hasChild(LICENSE_FEATURES_NODE)) {
                PropNode licenseFeaturesNode = licensePropertiesNode.getChild(LICENSE_FEATURES_NODE);
                // These keys must match persistLicenseFeatures exactly, including
                // "maxNumberofDevices" with its lower-case "of".
                boolean isDeveloperEdition = licenseFeaturesNode.getBoolean("isDeveloperEdition", LicenseConstants.DEFAULT_LICENSE_FEATURES.isDeveloperEdition());
                boolean isSingleUserLicense = licenseFeaturesNode.getBoolean("isSingleUserLicense", LicenseConstants.DEFAULT_LICENSE_FEATURES.isSingleUserLicense());
                int maxNumberofDevices = licenseFeaturesNode.getInt("maxNumberofDevices", LicenseConstants.DEFAULT_LICENSE_FEATURES.getMaxNumberOfDevices());
                // The agent count is not stored, so every restored features object has zero
                // agents.
                int maxNumberOfAgents = 0;
                // Unlike the other keys, cloudEntityCount falls back to 0 rather than to the
                // DEFAULT_LICENSE_FEATURES value.
                int cloudEntityCount = licenseFeaturesNode.getInt("cloudEntityCount", 0);
                boolean isQosMonitoringEnabled = licenseFeaturesNode.getBoolean("isQosMonitoringEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isQosMonitoringEnabled());
                boolean isQosConfigurationEnabled = licenseFeaturesNode.getBoolean("isQosConfigurationEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isQosConfigurationEnabled());
                boolean isHistoricalFlowSupported = licenseFeaturesNode.getBoolean("isHistoricalFlowSupported", LicenseConstants.DEFAULT_LICENSE_FEATURES.isHistoricalFlowSupported());
                boolean isNetFlowEnabled = licenseFeaturesNode.getBoolean("isNetFlowEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isNetFlowEnabled());
                boolean isRoutingEnabled = licenseFeaturesNode.getBoolean("isRoutingEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isRoutingEnabled());
                boolean isIpSlaEnabled = licenseFeaturesNode.getBoolean("isIpSlaEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isIpSlaEnabled());
                boolean isLanEnabled = licenseFeaturesNode.getBoolean("isLanEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isLanEnabled());
                boolean isPortalEnabled = licenseFeaturesNode.getBoolean("isPortalEnabled", LicenseConstants.DEFAULT_LICENSE_FEATURES.isPortalEnabled());
                // The purge age is read as a boxed Long and passed to the constructor in that
                // form.
                Long databasePurgeAge = licenseFeaturesNode.getLong("databasePurgeAge", LicenseConstants.DEFAULT_LICENSE_FEATURES.getDatabasePurgeAge());

                licenseFeatures = new LicenseFeaturesImpl(isDeveloperEdition, isSingleUserLicense,
                        maxNumberofDevices, maxNumberOfAgents, cloudEntityCount, isQosMonitoringEnabled, isQosConfigurationEnabled, isHistoricalFlowSupported,
                        isNetFlowEnabled, isRoutingEnabled, isIpSlaEnabled, isLanEnabled, isPortalEnabled, databasePurgeAge);
            }
            else {
                licenseFeatures = LicenseConstants.DEFAULT_LICENSE_FEATURES;
            }
        }
        catch (Exception e) {
            LOGGER.warn("A problem occurred while attempting to read the license settings. Using default settings.", e);
            licenseFeatures = LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }
        return licenseFeatures;
    }

    /**
     * Writes each feature flag and limit under the licenseFeatures child, or nothing when the
     * value equals DEFAULT_LICENSE_FEATURES. The agent count is not written, which matches the
     * fixed zero in restoreLicenseFeatures.
     */
    public static void persistLicenseFeatures(PropNode licensePropertiesNode, LicenseFeatures licenseFeatures) {
        ValidationUtils.checkNull(licensePropertiesNode);
        ValidationUtils.checkNull(licenseFeatures);

        if (!licenseFeatures.equals(LicenseConstants.DEFAULT_LICENSE_FEATURES)) {
            PropNode licenseFeaturesNode = licensePropertiesNode.addOrReplaceChild(LICENSE_FEATURES_NODE);
            licenseFeaturesNode.putBoolean("isDeveloperEdition", licenseFeatures.isDeveloperEdition());
            licenseFeaturesNode.putBoolean("isSingleUserLicense", licenseFeatures.isSingleUserLicense());
            licenseFeaturesNode.putInt("maxNumberofDevices", licenseFeatures.getMaxNumberOfDevices());
            licenseFeaturesNode.putInt("cloudEntityCount", licenseFeatures.getCloudEntityCount());
            licenseFeaturesNode.putBoolean("isQosMonitoringEnabled", licenseFeatures.isQosMonitoringEnabled());
            licenseFeaturesNode.putBoolean("isQosConfigurationEnabled", licenseFeatures.isQosConfigurationEnabled());
            licenseFeaturesNode.putBoolean("isHistoricalFlowSupported", licenseFeatures.isHistoricalFlowSupported());
            licenseFeaturesNode.putBoolean("isNetFlowEnabled", licenseFeatures.isNetFlowEnabled());
            licenseFeaturesNode.putBoolean("isRoutingEnabled", licenseFeatures.isRoutingEnabled());
            licenseFeaturesNode.putBoolean("isIpSlaEnabled", licenseFeatures.isIpSlaEnabled());
            licenseFeaturesNode.putBoolean("isLanEnabled", licenseFeatures.isLanEnabled());
            licenseFeaturesNode.putBoolean("isPortalEnabled", licenseFeatures.isPortalEnabled());
            licenseFeaturesNode.putLong("databasePurgeAge", licenseFeatures.getDatabasePurgeAge());
        }
    }

    /**
     * Rebuilds misc properties from the licenseMiscProperties child and attaches the given failure
     * causes and OK warnings, which are not stored in this child. An absent child, or an exception
     * such as an unknown framework type name or time zone id, returns
     * DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES. In that case the given sets are not attached.
     */
    public static LicenseMiscProperties restoreLicenseMiscProperties(PropNode licensePropertiesNode,
            Set<LicenseStateFailureCause> licenseStateFailureCauses,
            Set<LicenseStateOkWarning> licenseStateOkWarnings) {
        ValidationUtils.checkNull(licensePropertiesNode);

        LicenseMiscProperties licenseMiscProperties;
        try {
            if (licensePropertiesNode.hasChild(LICENSE_MISC_PROPERTIES_NODE)) {
                PropNode miscPropertiesNode = licensePropertiesNode.getChild(LICENSE_MISC_PROPERTIES_NODE);
                
                String licenseFrameworkTypeString = miscPropertiesNode.getString("licenseFrameworkType",
                                                            LicenseFrameworkType.CLOUD.name());
                // A missing key reads as CLOUD. valueOf throws IllegalArgumentException for an
                // unknown name, and the catch below turns that into the default misc properties.
                LicenseFrameworkType licenseFrameworkType = LicenseFrameworkType.valueOf(licenseFrameworkTypeString);

                String licenseTypeString = miscPropertiesNode.getString("licenseType");
                // The license type is stored by display name and parsed back with
                // getEnumFromString; unrecognised text becomes NONE.
                LicenseType licenseType = LicenseType.getEnumFromString(licenseTypeString);
                if (licenseType == null) {
                    licenseType = LicenseType.NONE;
                }

                int licenseVersion = miscPropertiesNode.getInt("licenseVersion", LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseVersion());

                // The fallback compatible-versions string is computed from the framework type,
                // license version and license type, so those three must be read before this line.
                // A stored string is used when present.
                String compatibleLicenseVersionsString = miscPropertiesNode.getString("compatibleLicenseVersionsString",
                                                             LicenseUtils.getLicenseVersionCompatibleProductVersions(
                                                                     licenseFrameworkType, licenseVersion, LicenseUtils.getCompatibleMajorProductVersion(licenseVersion, licenseType), licenseType));
                String licenseNumber = miscPropertiesNode.getString("licenseNumber");

                String licenseEditionString = miscPropertiesNode.getString("licenseEdition");
                LicenseEdition edition = LicenseEdition.getEnumFromString(licenseEditionString);
                if (edition == null) {
                    edition = LicenseEdition.NONE;
                }

                String eulaString = miscPropertiesNode.getString("eula");
                // An unrecognised or missing eula becomes STANDARD, not NONE as for type and
                // edition.
                Eula eula = Eula.getEnumFromString(eulaString);
                if (eula == null) {
                    eula = Eula.STANDARD;
                }

                long issueDate = miscPropertiesNode.getLong("issueDate", LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getIssueDate());
                long expirationDate = miscPropertiesNode.getLong("expirationDate", LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getExpirationDate());
                long maintenanceExpirationDate = miscPropertiesNode.getLong("maintenanceExpirationDate", LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getMaintainanceExpirationDate());
                // Read only when a string is stored; a missing or unparsed value becomes NONE.
                LicenseExpirationType actualLicenseExpirationType = null;
                if (miscPropertiesNode.hasString("actualLicenseExpirationType")) {
                    String actualLicenseExpirationTypeString = miscPropertiesNode.getString("actualLicenseExpirationType");
                    actualLicenseExpirationType = LicenseExpirationType.getEnumFromString(actualLicenseExpirationTypeString);
                }
                if (actualLicenseExpirationType == null) {
                    actualLicenseExpirationType = LicenseExpirationType.NONE;
                }
                // These fallbacks are literals rather than LicenseConstants defaults: a zero date,
                // a 10-day warning period, -1 for the day counters, not maintenance-expired, and
                // the production server.
                long actualLicenseExpirationDate = miscPropertiesNode.getLong("actualLicenseExpirationDate", 0L);
                int licenseExpirationWarningPeriodDays = miscPropertiesNode.getInt("licenseExpirationWarningPeriodDays", 10);
                int licenseExpirationWarningDays = miscPropertiesNode.getInt("licenseExpirationWarningDays", -1);
                int maintenanceExpiringWarningDays = miscPropertiesNode.getInt("maintenanceExpiringWarningDays", -1);
                boolean isMaintenanceExpired = miscPropertiesNode.getBoolean("isMaintenanceExpired", false);
                int activationGracePeriodWarningDays = miscPropertiesNode.getInt("activationGracePeriodWarningDays", -1);
                boolean isUsingProductionServer = miscPropertiesNode.getBoolean("isUsingProductionServer", true);

                int licenseServerConnectionFailureWarningDays = miscPropertiesNode.getInt("licenseServerConnectionFailureWarningDays", -1);
                if (miscPropertiesNode.hasInt("licenseServerConnectionFailureWarningDays")) {
                    licenseServerConnectionFailureWarningDays = miscPropertiesNode.getInt("licenseServerConnectionFailureWarningDays");
                }

                // The JVM's default zone is used unless a zone id is stored. ZoneId.of throws
                // DateTimeException for a malformed or unknown id, which sends the whole method to
                // the default misc properties.
                ZoneId billingTimeZone = ZoneId.systemDefault();
                if (miscPropertiesNode.hasString("billingTimeZone")) {
                    billingTimeZone = ZoneId.of(miscPropertiesNode.getString("billingTimeZone", ZoneId.systemDefault().toString()));
                }

                // Argument order must follow the LicenseMiscPropertiesImpl constructor. Several
                // neighbouring arguments share a type, such as the long dates and the int day
                // counts, so swapping two would still compile.
                licenseMiscProperties = new LicenseMiscPropertiesImpl(licenseFrameworkType, licenseVersion,
                        compatibleLicenseVersionsString, licenseNumber, licenseType, edition, eula, issueDate, expirationDate, maintenanceExpirationDate,
                        actualLicenseExpirationType, actualLicenseExpirationDate,
                        licenseExpirationWarningPeriodDays, licenseExpirationWarningDays,
                        licenseStateFailureCauses,
                        maintenanceExpiringWarningDays, isMaintenanceExpired,
                        licenseServerConnectionFailureWarningDays, activationGracePeriodWarningDays,
                        licenseStateOkWarnings,
                        billingTimeZone, isUsingProductionServer);
            }
            else {
                licenseMiscProperties = LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES;
            }
        }
        catch (Exception e) {
            LOGGER.warn("A problem occurred while attempting to read the license settings. Using default settings.", e);
            licenseMiscProperties = LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES;
        }

        return licenseMiscProperties;
    }

    /**
     * Writes misc properties under the licenseMiscProperties child, or nothing when they equal
     * DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES. The causes and warnings they carry are not written
     * here; restore receives them from the licenseState child instead.
     */
    public static void persistLicenseMiscProperties(PropNode licensePropertiesNode,
            LicenseMiscProperties licenseMiscProperties) {
        ValidationUtils.checkNull(licensePropertiesNode);
        ValidationUtils.checkNull(licenseMiscProperties);

        if (!licenseMiscProperties.equals(LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES)) {
            PropNode miscPropertiesNode = licensePropertiesNode.addOrReplaceChild(LICENSE_MISC_PROPERTIES_NODE);
            // The framework type is written with name() because restore parses it with valueOf.
            // Type, edition and eula use display names because restore parses them with
            // getEnumFromString.
            miscPropertiesNode.putString("licenseFrameworkType", licenseMiscProperties.getLicenseFrameworkType().name());
            miscPropertiesNode.putInt("licenseVersion", licenseMiscProperties.getLicenseVersion());
            miscPropertiesNode.putString("compatibleLicenseVersionsString", licenseMiscProperties.getCompatibleLicenseVersionsString());
            miscPropertiesNode.putString("licenseNumber", licenseMiscProperties.getLicenseNumber());
            miscPropertiesNode.putString("licenseType", licenseMiscProperties.getLicenseType().getDisplayName());
            miscPropertiesNode.putString("licenseEdition", licenseMiscProperties.getEdition().getDisplayName());
            miscPropertiesNode.putString("eula", licenseMiscProperties.getEula().getDisplayName());
            miscPropertiesNode.putLong("issueDate", licenseMiscProperties.getIssueDate());
            miscPropertiesNode.putLong("expirationDate", licenseMiscProperties.getExpirationDate());
            miscPropertiesNode.putLong("maintenanceExpirationDate", licenseMiscProperties.getMaintainanceExpirationDate());
            // Written with toString() and read back by getEnumFromString, and only when the string
            // is present.
            miscPropertiesNode.putString("actualLicenseExpirationType", licenseMiscProperties.getActualExpirationType().toString());
            miscPropertiesNode.putLong("actualLicenseExpirationDate", licenseMiscProperties.getActualExpirationDate());
            miscPropertiesNode.putInt("licenseExpirationWarningPeriodDays", licenseMiscProperties.getLicenseExpirationWarningPeriodDays());
            // The key is "licenseExpirationWarningDays" while the getter is
            // getLicenseExpiringWarningDays; restore reads the same key.
            miscPropertiesNode.putInt("licenseExpirationWarningDays", licenseMiscProperties.getLicenseExpiringWarningDays());
            miscPropertiesNode.putInt("maintenanceExpiringWarningDays", licenseMiscProperties.getMaintenanceExpiringWarningDays());
            miscPropertiesNode.putBoolean("isMaintenanceExpired", licenseMiscProperties.isMaintenanceExpired());
            miscPropertiesNode.putInt("activationGracePeriodWarningDays", licenseMiscProperties.getActivationGracePeriodWarningDays());
            miscPropertiesNode.putInt("licenseServerConnectionFailureWarningDays", licenseMiscProperties.getLicenseServerConnectionFailureWarningDays());
            // ZoneId.toString() gives the zone id that ZoneId.of parses back in
            // restoreLicenseMiscProperties.
            miscPropertiesNode.putString("billingTimeZone", licenseMiscProperties.getBillingTimeZoneId().toString());
            miscPropertiesNode.putBoolean("isUsingProductionServer", licenseMiscProperties.isUsingProductionServer());
        }
    }

    @SuppressWarnings("unused")
    private static Object buildPersistingMiscPropertiesMessage(LicenseMiscProperties licenseMiscProperties) {
        return "***LicenseService*** Persisting License Misc Properties: licenseExpirationDate=" + Formats.getStandardDateTimeFormat().format(licenseMiscProperties.getExpirationDate())
                + ", actualExpirationDate=" + Formats.getStandardDateTimeFormat().format(licenseMiscProperties.getActualExpirationDate());
    }

    @SuppressWarnings("unused")
    private static Object buildRestoringMiscPropertiesMessage(long expirationDate, long actualLicenseExpirationDate) {
        return "***LicenseService*** Restoring License Misc Properties: licenseExpirationDate=" + Formats.getStandardDateTimeFormat().format(expirationDate)
                + ", actualExpirationDate=" + Formats.getStandardDateTimeFormat().format(actualLicenseExpirationDate);
    }

}
