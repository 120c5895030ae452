/*
 * Keeps a cloud license in an encrypted local key file and keeps it in step with a remote license
 * server (the SLM) through JSON HTTP POSTs. Each SLM call first gets a bearer token from
 * getTokenAndMacAddress, then executeSlmApi posts to one of the URLs built by SlmSettings, and
 * Gson parses the replies into CloudLicenseProperties. checkLicenseState reads the file, may
 * re-authenticate and reconcile activation state, posts device counts, then turns the properties
 * into a LicenseCheckResult through parseLicensePropertiesToLicenseCheckResult and sends it to the
 * listeners. Activation, trial registration and deactivation all change the shared
 * cloudLicenseProperties field under licensePropertiesLock and save it with writeLicense. The
 * activation MAC address is the hardware address of the local interface whose connection reached
 * the token endpoint.
 */
package com.melritix.lanet.server.core.license;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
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
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.license.LicenseType;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.LiveUxLicensePropertiesImpl;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.http.HttpClient2;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.activator.LicenseCheckServiceActivator;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.management.ui.ManagementConsoleClient;
import com.melritix.lanet.server.rest.requests.CloudLicenseRequest;
import com.melritix.lanet.server.rest.requests.CloudNewTrialLicenseRequest;
import com.melritix.lanet.server.rest.requests.SlmAccessTokenRequest;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.SlmAccessToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Framework for providing licenses obtained from the SLM.
 */
public class CloudLicenseFramework implements LicenseFramework<JProtectionStateProperty>, SlmNotifier {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Monitor for cloudLicenseProperties. Java monitors are reentrant, so a method holding it can
     * call others that take it again, for example activateLicenseInternal calling
     * checkLicenseState or registerAndGetTrialLicenseInternal calling activateLicenseInternal.
     */
    private final Object licensePropertiesLock = new Object();
    /**
     * Current in-memory license. It starts empty until readLicense or an SLM call fills it.
     * readLicense, re-authentication and activation replace it with a new object, while
     * locallyDeactivateLicense and the notice setters change it in place.
     */
    @GuardedBy("licensePropertiesLock")
    private CloudLicenseProperties cloudLicenseProperties = new CloudLicenseProperties();
    /**
     * One call on the dispatching proxy is forwarded to the registered LicenseCheckListener
     * instances; see fireLicenseCheckResultEvent.
     */
    private final EventDispatcher<LicenseCheckListener> listeners = EventDispatcher.makeDispatcher(LicenseCheckListener.class);

    /**
     * Keys for each CloudLicenseProperties field in the license PropNode. readLicense and
     * writeLicense must use the same names; a renamed key would read back as its default, or fail
     * the whole read if the key has no default.
     */
    private static final String MAC_ADDRESS = "macAddress";
    private static final String KEY = "key";
    private static final String SECRET = "secret";
    private static final String DE_ACTIVATION_STATUS = "deactivationStatus";
    private static final String LICENSE_NUMBER = "licenseNumber";
    private static final String LICENSE_TYPE = "licenseType";
    private static final String VERSION = "version";
    private static final String DEVICE_COUNT = "deviceCount";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String ACTIVATION_DATE = "activationDate";
    private static final String EXPIRATION_WARNING_DAYS = "expirationWarningDays";
    private static final String MAINTENANCE_EXPIRATION_DATE = "maintenanceExpirationDate";
    private static final String TRIAL_INSTALLATION_SLM_NOTIFIED = "trialInstallationSlmNotified";
    private static final String LICENSE_EXPIRATION_SLM_NOTIFIED = "licenseExpirationSlmNotified";
    private static final String MAINTENANCE_EXPIRATION_SLM_NOTIFIED = "maintenanceExpirationSlmNotified";
    private static final String MAINTENANCE_EXPIRATION_USER_NOTIFIED = "maintenanceExpirationUserNotified";
    private static final String LICENSE_SERVER_CONNECTION_FAILURE_WARNING_DAYS = "licenseServerConnectionFailureWarningDays";
    private static final String IS_ACTIVATED = "isActivated";
    private static final String BILLING_TIME_ZONE = "billingTimeZone";
    private static final String LAST_SUCCESSFUL_MSP_POST_TIME_TO_SLM = "lastSuccessfulMspPostTimeToSlm";
    private static final String UX_AGENTS_SUPPORTED = "liveUxAgentsSupported";
    private static final String AGENT_COUNT = "agentCount";
    private static final String CLOUD_ENTITY_COUNT = "cloudEntityCount";

    /**
     * Values of the stored deactivationStatus. checkLicenseActivationState maps them to failure
     * causes: 0 with a local MAC is usable, 1 and 3 report LICENSE_DEACTIVATED (3 also
     * INVALID_KEY_AND_SECRET), and 2 reports LICENSE_DEACTIVATED_PENDING.
     */
    private static final int NOT_DEACTIVATED = 0;
    private static final int DEACTIVATED = 1;
    /**
     * Pending means the SLM side of a deactivation is still owed. checkLicenseState and
     * activateLicenseInternal retry it, and locallyDeactivateLicense keeps the MAC for this status
     * so the retry can send it.
     */
    private static final int DEACTIVATED_PENDING = 2;
    /**
     * Set by handleLicenseAuthenticationException when the SLM answers 403 FORBIDDEN.
     */
    private static final int DEACTIVATED_INVALID_KEY_SECRET = 3;

    /**
     * MAC value meaning no activation. getLocalMacAddress returns it when no usable interface is
     * found, and hasLocalMacAddress never matches it.
     */
    private static final String NO_MAC_ADDRESS = "0";

    /**
     * Lowest product version kept when getMiscProperties filters the license's compatible-version
     * list for non-MSP types.
     */
    private static final BigDecimal MIN_CLOUD_LICENSE_VERSION = BigDecimal.valueOf(6.0);
    //MSP license starts in Views 6.1.  It does not support 6.0.
    private static final BigDecimal MIN_MSP_LICENSE_VERSION = BigDecimal.valueOf(6.1);

    /**
     * Encrypted key file cloud-license.key in the given folder, read and written with
     * MachineKey.getInstance().
     */
    private final File licenseFile;
    private final InternetProxyManager proxyConfigManager;

    private final SlmSettings slmSettings;
    /**
     * Null with the three-argument constructor. Then checkLicenseState posts no device counts, and
     * parseLicensePropertiesToLicenseCheckResult gets false for its MSP connection check.
     */
    private final LicenseDeviceCountManager licenseDeviceCountManager;

    /**
     * Builds a framework without device-count reporting. Both references must be non-null, and
     * usingProductionSlm picks the SLM host through SlmSettings.
     */
    public CloudLicenseFramework(File licenseFolder, InternetProxyManager proxyConfigManager, boolean usingProductionSlm) {
        ValidationUtils.checkNull(licenseFolder);
        ValidationUtils.checkNull(proxyConfigManager);
        this.licenseFile = new File(licenseFolder, "cloud-license.key");
        this.proxyConfigManager = proxyConfigManager;
        this.slmSettings = new SlmSettings(usingProductionSlm);
        this.licenseDeviceCountManager = null;
    }

    /**
     * Same setup as the other constructor, plus a required LicenseDeviceCountManager that turns on
     * device-count posting and MSP connection-failure tracking in checkLicenseState.
     */
    public CloudLicenseFramework(File licenseFolder, InternetProxyManager proxyConfigManager, boolean usingProductionSlm,
                                 LicenseDeviceCountManager licenseDeviceCountManager) {
        ValidationUtils.checkNull(licenseFolder);
        ValidationUtils.checkNull(proxyConfigManager);
        ValidationUtils.checkNull(licenseDeviceCountManager);
        this.licenseFile = new File(licenseFolder, "cloud-license.key");
        this.proxyConfigManager = proxyConfigManager;
        this.slmSettings = new SlmSettings(usingProductionSlm);
        this.licenseDeviceCountManager = licenseDeviceCountManager;
    }

    /**
     * Loads every stored value into a new CloudLicenseProperties and swaps it into the field. Any
     * exception while reading or converting values is logged and gives false, and the field keeps
     * its previous object. An unknown billing zone id, which makes ZoneId.of throw, is one such
     * case.
     */
    boolean readLicense() {
        try {
            PropNode licensePropNode = AppPropNodeStore.readBinaryFile(MachineKey.getInstance(), licenseFile);

            String macAddress = licensePropNode.getString(MAC_ADDRESS);
            String key = licensePropNode.getString(KEY);
            String secret = licensePropNode.getString(SECRET);
            int deactivationStatus = licensePropNode.getInt(DE_ACTIVATION_STATUS);
            String licenseNumber = licensePropNode.getString(LICENSE_NUMBER);
            String licenseType = licensePropNode.getString(LICENSE_TYPE);
            String version = licensePropNode.getString(VERSION);
            int deviceCount = licensePropNode.getInt(DEVICE_COUNT);
            // Read with a default so files without this key still load. agentCount is 0, and the
            // UX-agent flag below then falls back to agentCount > 0.
            int agentCount = licensePropNode.getInt(AGENT_COUNT, 0);
            boolean isLiveUxAgentsSupported;
            if (licensePropNode.hasBoolean(UX_AGENTS_SUPPORTED)) {
                isLiveUxAgentsSupported = licensePropNode.getBoolean(UX_AGENTS_SUPPORTED);
            } else {
                // for backwards-compatibility, retain LiveUx agent-enable check based on agent count
                isLiveUxAgentsSupported = agentCount > 0;
            }

            // for backwards-compatibility, provide default cloud entity count.
            int cloudEntityCount = licensePropNode.getInt(CLOUD_ENTITY_COUNT, 0);

            // Dates are epoch milliseconds as written by writeLicense; a missing or unparsable
            // date in a reply was already stored as 0 by parseDateString.
            long startDate = licensePropNode.getLong(START_DATE);
            long endDate = licensePropNode.getLong(END_DATE);
            long activationDate = licensePropNode.getLong(ACTIVATION_DATE);
            long expirationWarningDays = licensePropNode.getLong(EXPIRATION_WARNING_DAYS);
            long maintenanceExpirationDate = licensePropNode.getLong(MAINTENANCE_EXPIRATION_DATE);
            // The notice flags default to false, so a file without them reports that no notice has
            // been sent yet.
            boolean trialInstallationSlmNotified = licensePropNode.getBoolean(TRIAL_INSTALLATION_SLM_NOTIFIED, false);
            boolean licenseExpirationSlmNotified = licensePropNode.getBoolean(LICENSE_EXPIRATION_SLM_NOTIFIED, false);
            boolean maintenanceExpirationSlmNotified = licensePropNode.getBoolean(MAINTENANCE_EXPIRATION_SLM_NOTIFIED, false);
            boolean maintenanceExpirationUserNotified = licensePropNode.getBoolean(MAINTENANCE_EXPIRATION_USER_NOTIFIED, false);
            // -1 means no connection-failure warning, the same meaning
            // parseLicensePropertiesToLicenseCheckResult gives it.
            int licenseServerConnectionFailureWarningDays = licensePropNode.getInt(LICENSE_SERVER_CONNECTION_FAILURE_WARNING_DAYS, -1);
            // Falls back to the JVM default zone when the key is missing. A stored but unknown id
            // makes ZoneId.of throw, and the whole read then fails.
            ZoneId billingTimeZoneId = ZoneId.of(licensePropNode.getString(BILLING_TIME_ZONE, ZoneId.systemDefault().toString()));
            boolean isActivated = licensePropNode.getBoolean(IS_ACTIVATED, false);
            // Without a stored post time this defaults to today's midnight in the billing zone.
            // The MSP failure-day count in checkLicenseState then starts at 0 rather than counting
            // from the epoch.
            long lastSuccessfulMspPostTimeToSlm = licensePropNode.getLong(LAST_SUCCESSFUL_MSP_POST_TIME_TO_SLM,
                ZonedDateTime.now(billingTimeZoneId).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli());

            // Replaced in one assignment under the lock, so readers holding the lock never see a
            // half-loaded mix of old and new values.
            synchronized (licensePropertiesLock) {
                cloudLicenseProperties = new CloudLicenseProperties(macAddress, key, secret, deactivationStatus,
                        licenseNumber, licenseType, version, deviceCount, isLiveUxAgentsSupported, agentCount, cloudEntityCount,
                        startDate, endDate, activationDate, maintenanceExpirationDate, expirationWarningDays,
                        trialInstallationSlmNotified, licenseExpirationSlmNotified, maintenanceExpirationSlmNotified,
                        maintenanceExpirationUserNotified, isActivated, billingTimeZoneId,
                        licenseServerConnectionFailureWarningDays, lastSuccessfulMspPostTimeToSlm);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("Unable to read in the cloud license settings.", ex);
            return false;
        }
    }

    /**
     * Writes the supplied cloud properties to the license file
     *
     * @param licenseProperties The cloud license properties
     * @throws SlmRestApiException if the license file cannot be written
     */
    void writeLicense(CloudLicenseProperties licenseProperties) throws SlmRestApiException {
        // Every key that readLicense reads is written here, including those readLicense defaults.
        // A file written by this method therefore reads back with the same values.
        PropNode licensePropNode = new PropNodeImpl("cloudLicense");
        licensePropNode.putString(MAC_ADDRESS, licenseProperties.getMacAddress());
        licensePropNode.putString(KEY, licenseProperties.getKey());
        licensePropNode.putString(SECRET, licenseProperties.getSecret());
        licensePropNode.putInt(DE_ACTIVATION_STATUS, licenseProperties.getDeactivationStatus());
        licensePropNode.putString(LICENSE_NUMBER, licenseProperties.getLicenseNumber());
        licensePropNode.putString(LICENSE_TYPE, licenseProperties.getLicenseType());
        licensePropNode.putString(VERSION, licenseProperties.getVersion());
        // Stores the raw device count from the SLM. The caps and defaults in getMaxNumberOfDevices
        // are applied only when features are computed.
        licensePropNode.putInt(DEVICE_COUNT, licenseProperties.getMaxDevices());
        licensePropNode.putBoolean(UX_AGENTS_SUPPORTED, licenseProperties.isUxAgentsSupported());
        licensePropNode.putInt(AGENT_COUNT, licenseProperties.getMaxAgents());
        licensePropNode.putInt(CLOUD_ENTITY_COUNT, licenseProperties.getCloudEntityCount());
        licensePropNode.putLong(START_DATE, licenseProperties.getStartDate());
        licensePropNode.putLong(END_DATE, licenseProperties.getEndDate());
        licensePropNode.putLong(ACTIVATION_DATE, licenseProperties.getActivationDate());
        licensePropNode.putLong(MAINTENANCE_EXPIRATION_DATE, licenseProperties.getMaintenanceExpirationDate());
        licensePropNode.putLong(EXPIRATION_WARNING_DAYS, licenseProperties.getExpirationWarningDays());
        licensePropNode.putBoolean(TRIAL_INSTALLATION_SLM_NOTIFIED, licenseProperties.isTrialInstallationSlmNotified());
        licensePropNode.putBoolean(LICENSE_EXPIRATION_SLM_NOTIFIED, licenseProperties.isLicenseExpirationSlmNotified());
        licensePropNode.putBoolean(MAINTENANCE_EXPIRATION_SLM_NOTIFIED, licenseProperties.isMaintenanceExpirationSlmNotified());
        licensePropNode.putBoolean(MAINTENANCE_EXPIRATION_USER_NOTIFIED, licenseProperties.isMaintenanceExpirationUserNotified());
        licensePropNode.putBoolean(IS_ACTIVATED, licenseProperties.isActivated());
        // The zone is stored by id text so readLicense can rebuild it with ZoneId.of.
        licensePropNode.putString(BILLING_TIME_ZONE, licenseProperties.getBillingTimeZoneId().toString());
        licensePropNode.putInt(LICENSE_SERVER_CONNECTION_FAILURE_WARNING_DAYS, licenseProperties.getLicenseServerConnectionFailureWarningDays());
        licensePropNode.putLong(LAST_SUCCESSFUL_MSP_POST_TIME_TO_SLM, licenseProperties.getLastSuccessfulMspPostTimeToSlm());

        try {
            // Any failure to encrypt or write is logged and turned into an SlmRestApiException
            // with INTERNAL_SERVER_ERROR; the in-memory properties are not rolled back.
            AppPropNodeStore.writeBinaryFile(MachineKey.getInstance(), licensePropNode, licenseFile);
        } catch (Exception ex) {
            LOGGER.error("Unable to save the cloud license settings.", ex);
            throw new SlmRestApiException("Unable to save the cloud license settings.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * For callers that must keep going after a failed save. Only the given message is logged, and
     * the in-memory values stay changed even though the file was not updated.
     */
    private void writeLicenseNoException(CloudLicenseProperties licenseProperties, String errorMessage) {
        try {
            writeLicense(licenseProperties);
        } catch (SlmRestApiException e) {
            LOGGER.error(errorMessage);
        }
    }


    /**
     * Wraps the result with the caller's source in a LicenseCheckEvent. checkLicenseState calls
     * this once, just before it returns.
     */
    private void fireLicenseCheckResultEvent(String source, LicenseCheckResult<JProtectionStateProperty> result) {
        LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent = new LicenseCheckEvent<>(source, result);
        ((LicenseCheckListener) listeners.getDispatchingProxy()).licenseCheckEvent(licenseCheckEvent);
    }

    /**
     * Builds the current license verdict. A missing file gives LICENSE_MISSING and an unreadable
     * one LICENSE_CORRUPTED. Otherwise an activated license checked for an outside source is
     * re-authenticated and reconciled with the SLM, device counts are posted when the caller is
     * the license check service, and activation state and dates become failure causes and
     * warnings. Defaults fill in features or misc properties that could not be computed, and the
     * result goes to the listeners before it is returned.
     */
    @Override
    public LicenseCheckResult<JProtectionStateProperty> checkLicenseState(String source) {
        // The source must be non-empty. It decides both whether the SLM is contacted and whether
        // device usage is posted.
        ValidationUtils.checkEmptyString(source);

        // These three collections are shared with checkLicenseActivationState and
        // parseLicensePropertiesToLicenseCheckResult. Those methods add to them directly, and the
        // final state is decided from them below.
        Set<LicenseStateOkWarning> licenseOkWarnings = new HashSet<>();
        Set<LicenseStateFailureCause> licenseFailureCauses = new HashSet<>();
        Map<JProtectionStateProperty, Object> stateProperties = new HashMap<>();

        LicenseFeatures licenseFeatures = null;
        LicenseMiscProperties licenseMiscProperties = null;
        String token = null;

        if (licenseFile.exists()) {
            if (readLicense()) {
                synchronized (licensePropertiesLock) {
                    // Sources from this class, ManagementConsoleClient and
                    // SwitchingLicenseFramework skip the SLM round trip. The recheck made by
                    // locallyDeactivateLicense passes this class's name, so it does not start
                    // another authentication and possible deactivation.
                    if (cloudLicenseProperties.isActivated() && !source.equals(this.getClass().getName())
                            && !source.equals(ManagementConsoleClient.class.getName())
                            && !source.equals(SwitchingLicenseFramework.class.getName())) {
                        // re-authenticate license against SLM database
                        try {
                            // Kept in the outer variable so the device-count post below can reuse
                            // it. It stays null when this block is skipped or the token request
                            // fails, and then no count is posted.
                            token = getApiToken().getAccessToken();

                            // Authenticate the license
                            CloudLicenseProperties cloudLicenseProperties = authenticateLicenseInternal(
                                new CloudLicenseRequest(this.cloudLicenseProperties.getKey(), this.cloudLicenseProperties.getSecret()),
                                this.cloudLicenseProperties.getMacAddress(),
                                token);

                            // The fresh SLM copy is a local that shadows the field inside this try
                            // block. These MSP tracking values are taken from the field so the
                            // replacement below keeps them.
                            cloudLicenseProperties.setLicenseServerConnectionFailureWarningDays(
                                this.cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays());

                            cloudLicenseProperties.setLastSuccessfulMspPostTimeToSlm(
                                    this.cloudLicenseProperties.getLastSuccessfulMspPostTimeToSlm());

                            // deactivate or auto configure correctly, to correct any incorrect de-activation states.
                            if (this.cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_PENDING ||
                                    (!hasLocalMacAddress(this.cloudLicenseProperties.getMacAddress()))) {

                                // Reached for a pending deactivation, or when the stored MAC is
                                // missing from every local interface. The message says which case
                                // it is and is also sent to the SLM as the deactivation comment.
                                String msg = (this.cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_PENDING) ?
                                        String.format("Deactivating deactivated pending license %s.", this.cloudLicenseProperties.getLicenseNumber())
                                        : String.format("Deactivating license %s because the activation became invalid.", this.cloudLicenseProperties.getLicenseNumber());

                                LOGGER.warn(msg);
                                try {
                                    // Each true return from deactivateLicenseInternal comes after
                                    // locallyDeactivateLicense has updated the field. The cleared
                                    // MAC, status and activated flag are copied into the fresh
                                    // copy so the comparison below does not bring the activated
                                    // values back.
                                    if (deactivateLicenseInternal(token, msg)) {
                                        cloudLicenseProperties.setMacAddress(this.cloudLicenseProperties.getMacAddress());
                                        cloudLicenseProperties.setDeactivationStatus(this.cloudLicenseProperties.getDeactivationStatus());
                                        cloudLicenseProperties.setActivated(this.cloudLicenseProperties.isActivated());
                                    }
                                } catch (SlmRestApiException e) {
                                    // the deactivation failed, so mark it as pending
                                    LOGGER.error(e.getMessage(), e);
                                    // A failed SLM deactivation is recorded as pending and not
                                    // activated, then saved and made current so the next check
                                    // retries it. A save failure here is caught by the outer
                                    // catch.
                                    cloudLicenseProperties.setDeactivationStatus(DEACTIVATED_PENDING);
                                    cloudLicenseProperties.setActivated(false);

                                    writeLicense(cloudLicenseProperties);
                                    this.cloudLicenseProperties = cloudLicenseProperties;
                                }
                            }

                            // Only a copy that differs from the field is saved and installed; the
                            // test relies on CloudLicenseProperties.equals.
                            if (!cloudLicenseProperties.equals(this.cloudLicenseProperties)) {
                                // The SLM reports the license as not activated, the field still
                                // has it activated, and no deactivation is pending. In that case
                                // the MAC is cleared and the status becomes DEACTIVATED before the
                                // save.
                                if (cloudLicenseProperties.getDeactivationStatus() != DEACTIVATED_PENDING && !cloudLicenseProperties.isActivated()
                                        && this.cloudLicenseProperties.isActivated()) {
                                    LOGGER.info(String.format("Deactivating license %s because its activation was invalidated.",
                                            this.cloudLicenseProperties.getLicenseNumber()));
                                    cloudLicenseProperties.setMacAddress(NO_MAC_ADDRESS);
                                    cloudLicenseProperties.setDeactivationStatus(DEACTIVATED);
                                    cloudLicenseProperties.setActivated(false);
                                }
                                writeLicense(cloudLicenseProperties);
                                this.cloudLicenseProperties = cloudLicenseProperties;
                            }
                        } catch (SlmRestApiException srae) {
                            LOGGER.error("Unable to re-authenticate license from SLM", srae);
                            // A 403 has already deactivated the license locally with the invalid
                            // key/secret status and counts as a failure. Any other SLM error,
                            // including a failed token request, only adds the
                            // LICENSE_REFRESH_FAILED warning, and the stored license is still
                            // evaluated.
                            if (handleLicenseAuthenticationException(srae)) {
                                licenseFailureCauses.add(LicenseStateFailureCause.INVALID_KEY_AND_SECRET);
                            } else {
                                licenseOkWarnings.add(LicenseStateOkWarning.LICENSE_REFRESH_FAILED);
                            }
                        }
                    }

                    // The field is read again here, so any replacement made above is used.
                    CloudLicenseType cloudLicenseType = CloudLicenseType.getEnumFromString(this.cloudLicenseProperties.getLicenseType());
                    // Device usage is posted only when a count manager exists, no failure has been
                    // found, and the source equals LicenseCheckServiceActivator's simple name. The
                    // other sources compared above use full class names.
                    if (licenseDeviceCountManager != null && source.equals(LicenseCheckServiceActivator.class.getSimpleName())
                            && licenseFailureCauses.isEmpty()) {
                        // Midnight today in the billing zone; MSP connection tracking counts whole
                        // billing days.
                        ZonedDateTime todaysZonedDateTime = ZonedDateTime.now(this.cloudLicenseProperties.getBillingTimeZoneId())
                                .truncatedTo(ChronoUnit.DAYS);

                        // Send the current device count.
                        String deviceUsageUrl = (cloudLicenseType == CloudLicenseType.MSP) ?
                            slmSettings.getMspLicenseDeviceCountUrl() : slmSettings.getNonMspLicenseDeviceCountUrl();
                        // Posting needs the token from the re-authentication above. Without it,
                        // this branch is skipped and the MSP failure path below runs.
                        if (token != null && licenseDeviceCountManager.sendDeviceCountToSlm(this.cloudLicenseProperties.getKey(), token,
                            this.cloudLicenseProperties.getMacAddress(), deviceUsageUrl)) {
                            LOGGER.info("Device Usage data successfully sent to SLM");
                            // For MSP, a successful post resets the warning days to -1 and records
                            // today's midnight as the last successful post.
                            if (cloudLicenseType == CloudLicenseType.MSP) {
                                this.cloudLicenseProperties.setLicenseServerConnectionFailureWarningDays(-1);
                                this.cloudLicenseProperties.setLastSuccessfulMspPostTimeToSlm(todaysZonedDateTime.toInstant().toEpochMilli());
                            }
                        } else if (cloudLicenseType == CloudLicenseType.MSP) {
                            // Counts whole days since the last successful post, measured to
                            // today's billing-zone midnight.
                            Instant lastSuccessfulMspPostTimeToSlm = Instant.ofEpochMilli(this.cloudLicenseProperties.getLastSuccessfulMspPostTimeToSlm());
                            int licenseServerConnectionFailureDays = (int)ChronoUnit.DAYS.between(lastSuccessfulMspPostTimeToSlm, todaysZonedDateTime);
                            // Takes the absolute value, so a stored post time after today's
                            // midnight still gives a non-negative count.
                            licenseServerConnectionFailureDays = (licenseServerConnectionFailureDays < 0) ? -licenseServerConnectionFailureDays : licenseServerConnectionFailureDays;

                            // Example: 3 failure days give 7 - 3 = 4 warning days left, 7 or more
                            // give 0, and 0 days gives -1 (no warning).
                            int licenseServerConnectionFailureWarningDays = -1;
                            if (licenseServerConnectionFailureDays >= 7) {
                                licenseServerConnectionFailureWarningDays = 0;
                            } else if (licenseServerConnectionFailureDays != 0) {
                                licenseServerConnectionFailureWarningDays = 7 - licenseServerConnectionFailureDays;
                            }
                            if (licenseServerConnectionFailureWarningDays == 0) {
                                // At 0 the license is marked pending (the MAC is kept) and
                                // rechecked. Storing 0 below makes
                                // parseLicensePropertiesToLicenseCheckResult report
                                // CLOUD_LICENSE_SERVER_CONNECTION_FAILURE.
                                locallyDeactivateLicense(DEACTIVATED_PENDING);
                                LOGGER.info("The MSP license has been automatically deactivated because the license server has been unreachable for 7 days.");
                            }
                            this.cloudLicenseProperties.setLicenseServerConnectionFailureWarningDays(licenseServerConnectionFailureWarningDays);
                        }
                        // Runs on every pass through this block, including non-MSP posts that
                        // changed nothing; a failed save is only logged.
                        writeLicenseNoException(this.cloudLicenseProperties, "Unable to update the License server connection failure warning days");
                    }

                    // check the activation state
                    checkLicenseActivationState(cloudLicenseProperties, stateProperties, licenseFailureCauses);

                    // Unqualified cloudLicenseProperties in the activation check just before and
                    // in the call below means the field again, because the local copy ended with
                    // the try block.
                    try {
                        // Adds date, version and MSP connection causes to the shared collections.
                        // The last argument turns the MSP check on only when device counts are
                        // tracked. Only features and misc properties are taken from its result,
                        // because the state is decided again below from the same sets.
                        LicenseCheckResult<JProtectionStateProperty> licenseCheckResult =
                                parseLicensePropertiesToLicenseCheckResult(cloudLicenseProperties, stateProperties, licenseFailureCauses,
                                        licenseOkWarnings, licenseDeviceCountManager != null);
                        licenseFeatures = licenseCheckResult.getLicenseFeatures();
                        licenseMiscProperties = licenseCheckResult.getLicenseMiscProperties();
                    } catch (Exception e) {
                        LOGGER.error("An exception occurred while checking the license state", e);
                    }
                }
            } else {
                // readLicense returned false, so the file exists but could not be decrypted or
                // converted.
                licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_CORRUPTED);
            }
        } else {
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_MISSING);
        }

        LicenseState licenseState;
        if (licenseFailureCauses.isEmpty()) {
            licenseState = LicenseState.OK;
        } else {
            licenseState = LicenseState.FAILURE;
            licenseOkWarnings.clear();    // warnings are not needed when there are failures.
        }

        // Null guard: fall back to the default license features.
        if (licenseFeatures == null) {
            licenseFeatures = LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }

        // LicenseMiscProperties should not be null on failure, therefore we set it to a default lic misc instance.
        if (licenseMiscProperties == null) {
            // Copies each default value except the production-SLM flag, which comes from this
            // framework's SlmSettings.
            licenseMiscProperties = new LicenseMiscPropertiesImpl(LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseFrameworkType(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseVersion(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getCompatibleLicenseVersionsString(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseNumber(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseType(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getEdition(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getEula(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getIssueDate(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getExpirationDate(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getMaintainanceExpirationDate(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getActualExpirationType(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getActualExpirationDate(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseExpirationWarningPeriodDays(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseExpiringWarningDays(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseFailureCauses(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getMaintenanceExpiringWarningDays(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.isLicenseExpired(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseServerConnectionFailureWarningDays(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getActivationGracePeriodWarningDays(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getLicenseStateOkWarnings(),
                    LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES.getBillingTimeZoneId(),
                    slmSettings.isUsingProductionSlm());
        }

        // The UX license properties are the no-support instance for every result from this
        // framework.
        LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = new LicenseCheckResult<>(licenseState, licenseOkWarnings,
                licenseFailureCauses, stateProperties, licenseFeatures, licenseMiscProperties, LiveUxLicensePropertiesImpl.getNoSupportInstance());
        fireLicenseCheckResultEvent(source, licenseCheckResult);
        return licenseCheckResult;
    }

    /**
     * Requests a service token with the fixed API id and secret from SlmSettings, without MAC
     * lookup. Every SLM call in this class gets its token this way except getLiveUxAccessToken,
     * which uses the license's own key and secret.
     */
    public SlmAccessToken getApiToken() throws SlmRestApiException {
        TokenMacResult result = getTokenAndMacAddress(slmSettings.getTokenApiId(), slmSettings.getTokenApiSecret(), false);
        return result.getAccessTokenInfo();
    }

    /**
     * Each getter reads the field under the lock, so it never sees an object halfway through
     * replacement. The value can change as soon as the lock is released.
     */
    public String getKey() {
        String key;
        synchronized (licensePropertiesLock) {
            key = cloudLicenseProperties.getKey();
        }
        return key;
    }

    public String getSecret() {
        String secret;
        synchronized (licensePropertiesLock) {
            secret = cloudLicenseProperties.getSecret();
        }
        return secret;
    }

    public String getLicenseNumber() {
        String licenseNumber;
        synchronized (licensePropertiesLock) {
            licenseNumber = cloudLicenseProperties.getLicenseNumber();
        }
        return licenseNumber;
    }

    /**
     * Repeats the token request only to learn which local interface reaches the SLM. It returns
     * that interface's formatted MAC, or NO_MAC_ADDRESS when none can be found.
     */
    private String getActivationMacAddress() throws SlmRestApiException {
        TokenMacResult result = getTokenAndMacAddress(slmSettings.getTokenApiId(), slmSettings.getTokenApiSecret(), true);
        return result.getMacAddress();
    }

    /**
     * Posts {key, secret} as JSON to the token URL through the proxy-aware HttpClient2 and parses
     * the reply into SlmAccessToken. With isObtainMacAddress set, the passed HttpContext keeps the
     * connection so its local address can be read afterwards. Transport failures go through
     * getSlmException, a non-200 status becomes an SlmRestApiException with that status, and
     * anything else becomes a 500.
     */
    private TokenMacResult getTokenAndMacAddress(String key, String secret, boolean isObtainMacAddress) throws SlmRestApiException {

        try {
            // A fresh context per call holds the http.connection attribute read below.
            HttpContext context = new BasicHttpContext();
            // A new client is built per call from the current proxy configuration, so proxy
            // changes take effect on the next request.
            HttpClient client = new HttpClient2(proxyConfigManager.getConfiguration());

            HttpPost httpRequest = new HttpPost(slmSettings.getTokenUrl());
            Gson gson = new Gson();
            SlmAccessTokenRequest request = new SlmAccessTokenRequest(key, secret);
            StringEntity requestEntity = new StringEntity(gson.toJson(request));
            httpRequest.addHeader("content-type", "application/json");
            httpRequest.setEntity(requestEntity);

            HttpResponse response;
            String localMacAddress = null;
            try {
                response = client.execute(httpRequest, context);

                if (isObtainMacAddress) {
                    // the local address of the connection tells which interface reached the SLM
                    HttpInetConnection connection = (HttpInetConnection) context.getAttribute("http.connection");
                    // A missing connection attribute throws here. getSlmException then reports it
                    // as an unexpected error with status 500.
                    String ipAddress = connection.getLocalAddress().getHostAddress();
                    localMacAddress = getLocalMacAddress(ipAddress);
                }
            } catch (Exception e) {
                LOGGER.error("Unable to acquire an access token.", e);
                throw getSlmException(e);
            }

            // For a code missing from the JAX-RS enum, fromStatusCode returns null. That null is
            // not OK and becomes the exception's status.
            Response.Status httpStatus = Response.Status.fromStatusCode(response.getStatusLine().getStatusCode());
            if (Response.Status.OK != httpStatus) {
                LOGGER.error("An error occurred while connecting/communicating with the SLM to get an access token.");
                String msg;
                // 407 gets a message pointing at the configured proxy credentials; every other
                // non-200 status uses the generic message.
                if (Response.Status.PROXY_AUTHENTICATION_REQUIRED == httpStatus) {
                    msg = "Unable to acquire an access token due to missing or invalid proxy credentials. "
                        + "Ensure that the correct proxy credentials are configured.";
                } else {
                    msg = "Unable to acquire an access token.";
                }
                throw new SlmRestApiException(msg, httpStatus);
            }

            // Fields absent from the JSON keep Gson's defaults. A body that is not JSON throws
            // JsonSyntaxException, which the last catch turns into a 500.
            String responseString = EntityUtils.toString(response.getEntity());
            SlmAccessToken licensetokenResponse = gson.fromJson(responseString, SlmAccessToken.class);
            return new TokenMacResult(licensetokenResponse, localMacAddress);

        } catch (SlmRestApiException e) {
            // Rethrown as is, so the status and message chosen above are not replaced by the
            // generic 500.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unable to acquire an access token.", e);
            throw new SlmRestApiException("Unable to acquire an access token.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Authenticates the supplied cloud license request
     *
     * @param request       A request to authenticate the license from the SLM
     * @param macAddress    A MAC address
     * @return  The cloud license properties associated with the cloud license request
     * @throws SlmRestApiException if the license cannot be authenticated
     */
    public CloudLicenseProperties authenticateLicense(CloudLicenseRequest request, String macAddress) throws SlmRestApiException {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(macAddress);

        // Gets a new service token on every call. The internal variant lets callers that already
        // hold a token reuse it.
        return authenticateLicenseInternal(request, macAddress, getApiToken().getAccessToken());
    }

    /**
     * Posts key, secret and MAC to the authentication URL with the bearer token. A non-200 reply
     * raises an SlmRestApiException with that status and the reply body as message, or a generic
     * message when the body is empty. handleLicenseAuthenticationException treats the 403 case as
     * invalid credentials. A 200 body goes to parseSlmResponse, and other unexpected errors become
     * 500.
     */
    private CloudLicenseProperties authenticateLicenseInternal(CloudLicenseRequest request, String macAddress, String token)
            throws SlmRestApiException {
        try {
            // The JSON is built by hand, so each value goes through escapeJson. A null value is
            // sent as the quoted text null.
            String bodyString = "{ " +
                " \"key\": \"" + escapeJson(request.getKey()) + "\", " +
                " \"secret\": \"" + escapeJson(request.getSecret()) + "\", " +
                 " \"mac\": \"" + escapeJson(macAddress) + "\"}";

            HttpResponse response = executeSlmApi(bodyString, token, slmSettings.getLicenseAuthenticationUrl());

            String responseString = EntityUtils.toString(response.getEntity());

            // The body is read before the status check so an error reply's text can become the
            // exception message.
            if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                if (responseString != null && !responseString.isEmpty()) {
                    Response.Status status = Response.Status.fromStatusCode(response.getStatusLine().getStatusCode());
                    throw new SlmRestApiException(responseString, status);
                }

                LOGGER.error(String.format("Unable to authenticate the license due to status code %s.", response.getStatusLine().getStatusCode()));
                throw new SlmRestApiException("Unable to authenticate license.",
                    Response.Status.fromStatusCode(response.getStatusLine().getStatusCode()));
            }

            Gson gson = new Gson();
            CloudLicenseSlmResponse cloudLicenseSlmResponse = gson.fromJson(responseString, CloudLicenseSlmResponse.class);
            // The key from the request is passed on because parseSlmResponse stores it in place of
            // one from the reply.
            return parseSlmResponse(cloudLicenseSlmResponse, request.getKey());

        } catch (SlmRestApiException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("An exception occurred while authenticating the license.", e);
            throw new SlmRestApiException("Unable to validate license due to an unexpected error.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Registers and obtains a trial license
     *
     * @param request   A request to register a trial license from the SLM
     * @return  The cloud license properties associated with the trial license
     * @throws SlmRestApiException if the registration or activation fails
     */
    public CloudLicenseProperties registerAndGetTrialLicense(CloudNewTrialLicenseRequest request) throws SlmRestApiException {
        ValidationUtils.checkNull(request);

        return registerAndGetTrialLicenseInternal(request, getApiToken().getAccessToken());
    }

    /**
     * Registers a new trial user with the SLM, then activates the returned trial key through
     * activateLicenseInternal, all under the lock. The request is rejected with 400 while the
     * current license is activated. On a non-200 reply the body is read first as an error with
     * userMessage and status, then as one with errorCode, name and fields. The first shape that
     * matches supplies the message; otherwise a generic status message is thrown.
     */
    private CloudLicenseProperties registerAndGetTrialLicenseInternal(CloudNewTrialLicenseRequest request, String token) throws SlmRestApiException {
        CloudLicenseProperties cloudLicenseProperties;
        synchronized (licensePropertiesLock) {
            // Checked while holding the lock, so two concurrent registrations cannot both pass
            // this test before one activates.
            if (this.cloudLicenseProperties.isActivated()) {
                LOGGER.warn(String.format("An existing license, %s is already activated, but user %s %s from company %s with e-mail %s"
                    + " is attempting to re-register so the request is being rejected.", this.cloudLicenseProperties.getLicenseNumber(), request.getFirstName(),
                    request.getLastName(), request.getCompany(), request.getEmail()));
                throw new SlmRestApiException("A user has already been registered for this installation.", Response.Status.BAD_REQUEST);
            }

            String bodyString = "{ " +
                 " \"email\": \"" + escapeJson(request.getEmail()) + "\", " +
                 " \"firstName\": \"" + escapeJson(request.getFirstName()) + "\", " +
                 " \"lastName\": \"" + escapeJson(request.getLastName()) + "\", " +
                 " \"company\": \"" + escapeJson(request.getCompany()) + "\", " +
                 " \"addressLine1\": \"" + escapeJson(request.getAddressLine1()) + "\", " +
                 " \"addressLine2\": \"" + escapeJson(request.getAddressLine2()) + "\", " +
                 " \"city\": \"" + escapeJson(request.getCity()) + "\", " +
                 " \"state\": \"" + escapeJson(request.getState()) + "\", " +
                 " \"country\": \"" + escapeJson(request.getCountry()) + "\", " +
                 " \"phone\": \"" + escapeJson(request.getPhone()) + "\", " +
                 " \"zip\": \"" + escapeJson(request.getZip()) + "\"}";

            Gson gson = new Gson();

            String responseString;
            try {
                // Uses the token passed in; trial registration fetches only the one token for both
                // this call and the activation.
                HttpResponse httpResponse = executeSlmApi(bodyString, token, slmSettings.getTrialLicenseNewUserUrl());
                responseString = EntityUtils.toString(httpResponse.getEntity());
                if (httpResponse.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    LOGGER.error(String.format("Unable to register user and retrieve a trial license due to HTTP status code %s",
                        httpResponse.getStatusLine().getStatusCode()));
                    try {
                        // A body that is not JSON is skipped by the JsonSyntaxException catches
                        // below and ends in the generic status exception.
                        StormPathError spError = gson.fromJson(responseString, StormPathError.class);
                        // This shape counts only when userMessage is present. Its status, when
                        // given, becomes the exception status, and 400 is used otherwise.
                        if (spError.getUserMessage() != null) {
                            LOGGER.warn("StormPath Error: " + spError.getUserMessage());
                            throw new SlmRestApiException(spError.getUserMessage(),
                                (spError.getStatus() != null) ? Response.Status.fromStatusCode(spError.getStatus()) : Response.Status.BAD_REQUEST);
                        }
                    } catch (JsonSyntaxException ignore) {
                        // will throw an exception after this check anyway
                    }
                    try {
                        SalesForceError sfError = gson.fromJson(responseString, SalesForceError.class);
                        // Field names are joined with commas for the messages; for example city
                        // and zip give "city, zip", and no fields give an empty string.
                        String fields = (sfError.getFields() != null && !sfError.getFields().isEmpty()) ?
                        sfError.getFields().stream().collect(Collectors.joining(", ")) : "";
                        if (sfError.getErrorCode() != null) {
                            // Known error codes map to specific 400 messages. The invalid-field
                            // message adds a hint about full state and country names, and unknown
                            // codes are reported with the code itself.
                            switch (sfError.getErrorCode()) {
                                case "REQUIRED_FIELD_MISSING":
                                    LOGGER.warn("SalesForce Error - Missing fields: " + fields);
                                    throw new SlmRestApiException(
                                        "Missing fields: " + fields, Response.Status.BAD_REQUEST);
                                case "FIELD_INTEGRITY_EXCEPTION":
                                    LOGGER.warn("SalesForce Error - Invalid fields: " + fields);
                                    throw new SlmRestApiException(
                                        "Invalid fields: " + fields +
                                        ". For invalid state and country values, ensure that the full state and country names are entered.",
                                        Response.Status.BAD_REQUEST);
                                case "CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY":
                                    LOGGER.warn("SalesForce Error - Unable to store the following fields: " + fields);
                                    throw new SlmRestApiException(
                                        "Unable to store the following fields: " + fields, Response.Status.BAD_REQUEST);
                                default: {
                                    String msg = "Unexpected SalesForce error " + sfError.getErrorCode()
                                        + ("".equals(fields) ? "" : " for fields: " + fields);
                                    LOGGER.warn(msg);
                                    throw new SlmRestApiException(msg, Response.Status.BAD_REQUEST);
                                }
                            }
                        }
                        // Without an errorCode, a name alone still marks this error shape.
                        if (sfError.getName() != null) {
                            String msg = "Unexpected SalesForce error " + sfError.getName()
                                + ("".equals(fields) ? "" : " for fields: " + fields);
                            LOGGER.warn(msg);
                            throw new SlmRestApiException(msg, Response.Status.BAD_REQUEST);
                        }
                    } catch (JsonSyntaxException ignore) {
                        // will throw an exception after this check anyway
                    }
                    // Neither error shape matched, so the HTTP status itself is reported.
                    throw new SlmRestApiException(String.format("Unable to register user and retrieve a trial license due to HTTP status code %s",
                        httpResponse.getStatusLine().getStatusCode()), Response.Status.fromStatusCode(httpResponse.getStatusLine().getStatusCode()));
                }
                ValidationUtils.checkNull(responseString);
            } catch (SlmRestApiException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error(String.format("\"An exception occurred while registering and acquiring a trial license for user %s %s from company %s with e-mail %s",
                    request.getFirstName(), request.getLastName(), request.getCompany(), request.getEmail()), e);
                // Transport and parsing failures are mapped by exception type in getSlmException.
                throw getSlmException(e);
            }

            // The trial reply carries its own key and secret. Only those two values from the
            // parsed properties are used for the activation.
            CloudTrialLicenseSlmResponse cloudLicenseSlmResponse = gson.fromJson(responseString, CloudTrialLicenseSlmResponse.class);
            CloudLicenseProperties cloudLicenseProperties1 = parseTrialLicenseSlmResponse(cloudLicenseSlmResponse);

            // The activation installs its result in the field while this method still holds the
            // lock; the monitor is reentrant, so activateLicenseInternal can take it again.
            this.cloudLicenseProperties = activateLicenseInternal(new CloudLicenseRequest(cloudLicenseProperties1.getKey(), cloudLicenseProperties1.getSecret()), token);
            cloudLicenseProperties = this.cloudLicenseProperties;
            // Sets the flag on the field itself after activation. For a trial type,
            // activateLicenseInternal has already saved this flag as true.
            cloudLicenseProperties.setTrialInstallationSlmNotified(true);
        }
        return cloudLicenseProperties;
    }

    public CloudLicenseProperties activateLicense(CloudLicenseRequest request) throws SlmRestApiException {
        ValidationUtils.checkNull(request);

        // Public entry point: checks the request and activates it with a newly obtained service
        // token.
        return activateLicenseInternal(request, getApiToken().getAccessToken());
    }

    /**
     * Activates the requested key on this machine under the lock. It first refreshes the stored
     * license from the SLM and deactivates it when its activation is stale, its MAC changed,
     * another license is being activated, or a deactivation is pending. It then checks that the
     * new license would be valid, binds it to the MAC of the interface that reaches the SLM, saves
     * it and rechecks the state.
     */
    private CloudLicenseProperties activateLicenseInternal(CloudLicenseRequest request, String token) throws SlmRestApiException {
        synchronized (licensePropertiesLock) {
            // Starts empty and is filled from the SLM only when some MAC is stored. Its license
            // number is then compared with the stored one below.
            CloudLicenseProperties cloudLicenseProperties1 = new CloudLicenseProperties();
            // A stored MAC of "0" means nothing is activated, so there is nothing to refresh.
            if (!cloudLicenseProperties.getMacAddress().equals(NO_MAC_ADDRESS)) {
                try {
                    cloudLicenseProperties1 = authenticateLicenseInternal(
                        new CloudLicenseRequest(cloudLicenseProperties.getKey(), cloudLicenseProperties.getSecret()),
                        cloudLicenseProperties.getMacAddress(),
                        token);
                } catch (SlmRestApiException slmException) {
                    // A 403 deactivates the stored license locally and activation continues; any
                    // other error aborts it.
                    if (!handleLicenseAuthenticationException(slmException)) {
                        throw slmException;
                    }
                }
            }

            // For an activated stored license there are three outcomes. A local MAC that differs
            // from the interface now reaching the SLM is deactivated. A matching MAC whose
            // refreshed license number differs from the stored one is rejected with 400. A MAC on
            // no local interface is deactivated. Deactivation errors in this block are only
            // logged.
            if (cloudLicenseProperties.isActivated()) {
                if (hasLocalMacAddress(cloudLicenseProperties.getMacAddress())) {
                    if (!cloudLicenseProperties.getMacAddress().equals(getActivationMacAddress())) {
                        String msg = String.format("Deactivating license %s because the activation became invalid.",
                            cloudLicenseProperties.getLicenseNumber());
                        LOGGER.warn(msg);
                        try {
                            deactivateLicenseInternal(token, msg);
                        } catch (SlmRestApiException e) {
                            LOGGER.error("Deactivation During Activation HTTP Status "
                                + e.getStatus().getStatusCode() + ": " + e.getMessage(), e);
                        }
                    } else if (!cloudLicenseProperties1.getLicenseNumber().equals(cloudLicenseProperties.getLicenseNumber())) {
                        String msg = String.format("Unable to activate license %s because license %s is already activated on this computer.",
                            cloudLicenseProperties1.getLicenseNumber(), cloudLicenseProperties.getLicenseNumber());
                        LOGGER.error(msg);
                        throw new SlmRestApiException(msg, Response.Status.BAD_REQUEST);
                    }
                } else { // if the activation has become invalid, deactivate
                    String msg = String.format("Deactivating license %s because the activation became invalid.",
                        cloudLicenseProperties.getLicenseNumber());
                    LOGGER.warn(msg);
                    try {
                        deactivateLicenseInternal(token, msg);
                    } catch (SlmRestApiException e) {
                        LOGGER.error("Deactivation During Activation HTTP Status "
                            + e.getStatus().getStatusCode() + ": " + e.getMessage(), e);
                    }
                }
            }

            // Computed after any deactivation above, which may have cleared the activated flag and
            // MAC. Each getActivationMacAddress call makes another token request.
            boolean hasLicenseNumberChanged = !cloudLicenseProperties.getLicenseNumber().equals(cloudLicenseProperties1.getLicenseNumber());
            boolean hasMacAddressChanged = !cloudLicenseProperties.getMacAddress().equals(getActivationMacAddress());
            boolean isDeactivationPending = cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_PENDING;

            // Java groups this as (activated and (number changed or MAC changed)) or pending. A
            // pending deactivation is therefore retried even when the flag says not activated.
            if (cloudLicenseProperties.isActivated() && (hasLicenseNumberChanged || hasMacAddressChanged) || isDeactivationPending) {
                String msg;
                if (isDeactivationPending) {
                    msg = String.format("Pending license deactivation for license %s detected in activateLicense(). "
                     + "Attempting deactivation of that license before activation of the new license.",
                      cloudLicenseProperties.getLicenseNumber());
                } else if (hasMacAddressChanged) {
                    msg = String.format("Detected a re-activation of the same license in activateLicense(), but the re-activation MAC address "
                     + "is different from the previous activation. Attempting a deactivation before re-activation of license %s.",
                       cloudLicenseProperties.getLicenseNumber());
                } else {
                    msg = String.format("Detected activation of a different license in activateLicense() but the existing license is still activated. "
                     + "Attempting a deactivation of %s before activation of new license %s.",
                     cloudLicenseProperties.getLicenseNumber(), cloudLicenseProperties1.getLicenseNumber());
                }
                LOGGER.warn(msg);
                // A failure here is logged and activation goes on, so a stuck old license does not
                // block the new one.
                try {
                    deactivateLicenseInternal(token, msg);
                } catch (SlmRestApiException e) {
                    LOGGER.error("Deactivation re-attempt for license failed, but activation will proceed.", e);
                }
            }

            try {
                String macAddress = "";
                // Authenticates the new key with an empty MAC only to judge it, with the MSP
                // connection check turned off. A result that is not valid, for example expired,
                // not yet valid or version-incompatible, aborts with 409 CONFLICT.
                CloudLicenseProperties licenseToActivateProperties = authenticateLicense(
                    new CloudLicenseRequest(request.getKey(), request.getSecret()), macAddress);
                Set<LicenseStateOkWarning> licenseOkWarnings = new HashSet<>();
                Set<LicenseStateFailureCause> licenseFailureCauses = new HashSet<>();
                Map<JProtectionStateProperty, Object> stateProperties = new HashMap<>();
                LicenseCheckResult<JProtectionStateProperty> licenseCheckResult =
                    parseLicensePropertiesToLicenseCheckResult(licenseToActivateProperties, stateProperties, licenseFailureCauses, licenseOkWarnings, false);
                if (!licenseCheckResult.isLicenseValid()) {
                    String message = String.format("License %s cannot be activated because %s.",
                        cloudLicenseProperties1.getLicenseNumber(),
                        LicenseStrings.getLicensefailureReasonFragment(licenseCheckResult.getLicenseFailureCauses()));
                    LOGGER.warn(message);
                    throw new SlmRestApiException(message, Response.Status.CONFLICT);
                }
            } catch (SlmRestApiException slmException) {
                throw slmException;
            } catch (Exception e) {
                // Non-SLM exceptions in that check become a 500 activation failure.
                LOGGER.error("An exception occurred while checking the license state", e);
                throw new SlmRestApiException("Unable to activate the license.", Response.Status.INTERNAL_SERVER_ERROR);
            }

            String macAddress;
            try {
                // The MAC that the activation will bind to. If it cannot be found, the license
                // cannot be locked to this machine and activation stops.
                macAddress = getActivationMacAddress();
            } catch (SlmRestApiException e) {
                LOGGER.error("Unable to lock the license to this computer. Ensure that there is a valid network connection.");
                if (e.getMessage().equals("Unable to acquire access token.")) {
                    throw new SlmRestApiException("Unable to lock the license to this computer. Ensure that there is a valid network connection.", e.getStatus());
                } else {
                    throw new SlmRestApiException("Unable to lock the license to this computer. Ensure that there is a valid network connection.",
                        Response.Status.INTERNAL_SERVER_ERROR);
                }
            }

            // The product version field is fixed at 9.5, the same version getMiscProperties
            // requires in a non-trial license's compatible list.
            String bodyString = "{ " +
                 " \"key\": \"" + escapeJson(request.getKey()) + "\", " +
                 " \"secret\": \"" + escapeJson(request.getSecret()) + "\", " +
                 " \"mac\": \"" + escapeJson(macAddress) + "\", " +
                 " \"liveNXVersion\": \"9.5\"}";

            String responseString;
            try {
                HttpResponse httpResponse = executeSlmApi(bodyString, token, slmSettings.getLicenseActivationUrl());
                responseString = EntityUtils.toString(httpResponse.getEntity());

                // Error handling mirrors authenticateLicenseInternal: the reply body is the
                // message when present, and the HTTP status is passed on.
                if (httpResponse.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    if (responseString != null && !responseString.isEmpty()) {
                        LOGGER.error(String.format("Unable to activate the license due to HTTP status code %s: %s",
                            httpResponse.getStatusLine().getStatusCode(), responseString));
                        throw new SlmRestApiException(responseString, Response.Status.fromStatusCode(httpResponse.getStatusLine().getStatusCode()));
                    }
                    LOGGER.error(String.format("Unable to activate the license due to HTTP status code %s", httpResponse.getStatusLine().getStatusCode()));
                    throw new SlmRestApiException("Unable to activate the license.", Response.Status.fromStatusCode(httpResponse.getStatusLine().getStatusCode()));
                }
            } catch (SlmRestApiException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error(String.format("Unable to activate license with this key %s", request.getKey()), e);
                throw getSlmException(e);
            }

            Gson gson = new Gson();
            CloudLicenseSlmResponse cloudLicenseSlmResponse = gson.fromJson(responseString, CloudLicenseSlmResponse.class);
            // Installs the activated license as the field. parseSlmResponse copied the old MAC and
            // status from the field, so both are overwritten next with the activation values.
            cloudLicenseProperties = parseSlmResponse(cloudLicenseSlmResponse, request.getKey());
            if (CloudLicenseType.getEnumFromString(cloudLicenseProperties.getLicenseType()) == CloudLicenseType.TRIAL) {
                // For a trial, marks the installation notice as sent and saves it; the save below
                // writes it again with the rest.
                setSlmTrialLicenseNoticeGiven(cloudLicenseProperties.getLicenseNumber(), true);
            }

            cloudLicenseProperties.setMacAddress(macAddress);
            cloudLicenseProperties.setDeactivationStatus(NOT_DEACTIVATED);
            // Saved before the recheck that follows, which reads the file back. That recheck
            // passes the service activator's simple name, so it re-authenticates the new
            // activation, posts device counts when a manager exists, and notifies listeners.
            writeLicense(cloudLicenseProperties);

            // Update the license state after the activation
            checkLicenseState(LicenseCheckServiceActivator.class.getSimpleName());

            return cloudLicenseProperties;
        }
    }

    /**
     * Returns a token requested with the license's own key and secret, only when the license is
     * valid and supports UX agents. The state check passes this class's name, so it reads the file
     * without contacting the SLM. An unsupported license gets a fixed IllegalStateException; an
     * invalid one gets the listed failure reasons.
     */
    public SlmAccessToken getLiveUxAccessToken() throws IllegalStateException, SlmRestApiException {
        LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = checkLicenseState(getClass().getName());
        if (licenseCheckResult.isLicenseValid() && cloudLicenseProperties.isUxAgentsSupported()) {
            TokenMacResult result = getTokenAndMacAddress(cloudLicenseProperties.getKey(), cloudLicenseProperties.getSecret(), false);
            return result.getAccessTokenInfo();
        } else if (!cloudLicenseProperties.isUxAgentsSupported()) {
            throw new IllegalStateException("The license does not support LiveUX agents.");
        } else {
            String message = String.format("The access token cannot be acquired because %s.",
                    LicenseStrings.getLicensefailureReasonFragment(licenseCheckResult.getLicenseFailureCauses()));
            throw new IllegalStateException(message);
        }
    }

    public boolean deactivateLicense() throws SlmRestApiException {
        // An empty comment means no comment field is added to the deactivation request.
        return deactivateLicenseInternal(getApiToken().getAccessToken(), "");
    }

    /**
     * Deactivates the stored license on the SLM under the lock. It is allowed only when the
     * license is activated or pending, and a DEACTIVATED status is rejected with 400. The license
     * is authenticated first; if the SLM already sees it as inactive, only local state is cleared.
     * Otherwise the deactivation URL is called, and a 200 leads to
     * locallyDeactivateLicense(DEACTIVATED).
     */
    private boolean deactivateLicenseInternal(String token, String comment) throws SlmRestApiException {
        // An empty token is rejected before any state is read.
        ValidationUtils.checkEmptyString(token);

        synchronized (licensePropertiesLock) {
            int deactivationStatus;
            if (cloudLicenseProperties.isActivated() || cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_PENDING) {
                // a deactivation can be attempted if the normal activation flag is true
                // or if the deactivation is pending
            } else {
                // otherwise if the normal activation flag is false, a deactivation should be rejected
                // because the license is not in an activated state
                String msg = "".equals(cloudLicenseProperties.getLicenseNumber()) ?
                     "The deactivation request was rejected because a valid license is not installed." :
                     String.format("The deactivation request for license, %s, was rejected because the license is not activated.",
                      cloudLicenseProperties.getLicenseNumber());
                LOGGER.warn(msg);
                throw new SlmRestApiException(msg, Response.Status.BAD_REQUEST);
            }
            // Reached only when activated or pending; an activated flag with a DEACTIVATED status
            // is still refused next.
            deactivationStatus = cloudLicenseProperties.getDeactivationStatus();

            // if the local license is already locally set as deactivated, reject the deactivation
            if (deactivationStatus == DEACTIVATED) {
                LOGGER.warn("The deactivation request was rejected because the license is already deactivated.");
                throw new SlmRestApiException("The license is already in a deactivated state.", Response.Status.BAD_REQUEST);
            }

            try {
                // The SLM's current view, authenticated with the stored MAC; only its activated
                // flag is used.
                CloudLicenseProperties cloudLicenseProperties = authenticateLicenseInternal(
                        new CloudLicenseRequest(this.cloudLicenseProperties.getKey(), this.cloudLicenseProperties.getSecret()),
                        this.cloudLicenseProperties.getMacAddress(), token);

                if (!cloudLicenseProperties.isActivated()) {
                    LOGGER.warn("Deactivating a license that was already deactivated on the SLM, but not locally.");
                    locallyDeactivateLicense(DEACTIVATED);
                    return true;
                }

                // The comment field is added only for a non-empty comment. Each value is escaped,
                // so a log message with quotes still gives valid JSON.
                String bodyString = "{  \"key\": \"" + escapeJson(this.cloudLicenseProperties.getKey()) + "\",  \"secret\": \""
                        + escapeJson(this.cloudLicenseProperties.getSecret())
                        + "\",  \"mac\": \"" + escapeJson(this.cloudLicenseProperties.getMacAddress()) + "\""
                        + (Strings.isNullOrEmpty(comment) ? "" : ",  \"comment\": \"" + escapeJson(comment) + "\"") + "  }";

                HttpResponse response = executeSlmApi(bodyString, token, slmSettings.getDeactivationUrl());

                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    String responseString = null;
                    try {
                        // Reading the error body can fail too; then the exception below reports
                        // only the status.
                        responseString = EntityUtils.toString(response.getEntity());
                    } catch (Exception e) {
                        LOGGER.error("An error occurred while attempting to extract a message from the SLM response.", e);
                    }

                    if (responseString != null && !responseString.isEmpty()) {
                        LOGGER.error(String.format("License deactivation failed for %s due to status code %s: %s",
                                cloudLicenseProperties.getLicenseNumber(), response.getStatusLine().getStatusCode(), responseString));
                        throw new SlmRestApiException(responseString, Response.Status.fromStatusCode(response.getStatusLine().getStatusCode()));
                    }
                    LOGGER.error(String.format("License deactivation failed for %s due to status code %s.",
                            cloudLicenseProperties.getLicenseNumber(), Response.Status.fromStatusCode(response.getStatusLine().getStatusCode())));
                    throw new SlmRestApiException(String.format("Cloud license is deactivation failed with status %s.", response.getStatusLine().getStatusCode()),
                            Response.Status.fromStatusCode(response.getStatusLine().getStatusCode()));
                }

                // Clears the MAC, saves the file and rechecks the state, which also notifies
                // listeners.
                locallyDeactivateLicense(DEACTIVATED);
                LOGGER.info("Cloud license is deactivated successfully.");

                return true;
            } catch (SlmRestApiException slmException) {
                // On a 403, handleLicenseAuthenticationException has already deactivated the
                // license locally with the invalid key/secret status, so the caller sees success.
                if (handleLicenseAuthenticationException(slmException)) {
                    return true;
                } else {
                    throw slmException;
                }
            }
        }
    }

    /**
     * Applies a deactivation to the field in place without contacting the SLM. Pending keeps the
     * MAC for a later SLM retry; the other statuses reset it to "0". A failed save is only logged.
     * The recheck that follows passes this class's name and calls readLicense, so after a failed
     * save the field is reloaded from the older file.
     */
    private void locallyDeactivateLicense(int deactivationStatus) {
        if (deactivationStatus != DEACTIVATED_PENDING) {
            cloudLicenseProperties.setMacAddress(NO_MAC_ADDRESS);
        }
        cloudLicenseProperties.setDeactivationStatus(deactivationStatus);
        cloudLicenseProperties.setActivated(false);

        writeLicenseNoException(cloudLicenseProperties, "Unable to set the license deactivation status");

        // Recheck the license state
        checkLicenseState(this.getClass().getName());
    }

    /**
     * Judges the given properties and fills the caller's own collections, not copies, so
     * checkLicenseState sees each cause and warning added here. It checks expiry, a future start
     * date, maintenance and, when isLicenseCheck is set for MSP, the server connection days, then
     * builds features and misc properties. When any failure exists, warnings are removed from the
     * caller's set too.
     */
    public LicenseCheckResult<JProtectionStateProperty> parseLicensePropertiesToLicenseCheckResult(CloudLicenseProperties cloudLicenseProperties,
                                                                                                   Map<JProtectionStateProperty, Object> stateProperties,
                                                                                                   Set<LicenseStateFailureCause> licenseFailureCauses,
                                                                                                   Set<LicenseStateOkWarning> licenseOkWarnings,
                                                                                                   boolean isLicenseCheck) {

        CloudLicenseType cloudLicenseType = CloudLicenseType.getEnumFromString(cloudLicenseProperties.getLicenseType());

        // Expiry is checked for non-perpetual, non-MSP types, and for any type whose end date is
        // non-zero.
        if (isExpirationSupported(cloudLicenseType, cloudLicenseProperties.getEndDate())) {

            // The end date is converted by LicenseUtils to server-adjusted time before
            // ProtectionSupportUtils counts the days left.
            Date expirationDate = new Date(LicenseUtils.convertLicenseDateToServerAdjustedTime(cloudLicenseProperties.getEndDate(), true).toEpochMilli());
            int daysLeft = ProtectionSupportUtils.getLicenseExpireDaysLeft(expirationDate, getType());
            long expirationWarningDays = cloudLicenseProperties.getExpirationWarningDays();
            // Negative days left is an expiry failure. A warning needs a non-zero period with days
            // left inside it: with a 30-day period, 12 days left warns and stores 12 as
            // REMAINING_DAYS, while 45 adds nothing. A -1 period never warns here, because days
            // left is not negative in this branch.
            if (daysLeft < 0) {
                licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_TIME_EXPIRED);
            } else if (expirationWarningDays != 0 && daysLeft <= expirationWarningDays) {
                licenseOkWarnings.add(LicenseStateOkWarning.WITHIN_EXPIRATION_WARNING_PERIOD);
                stateProperties.put(JProtectionStateProperty.REMAINING_DAYS, daysLeft);
            }
        }

        Date startDate = new Date(LicenseUtils.convertLicenseDateToServerAdjustedTime(cloudLicenseProperties.getStartDate(), false).toEpochMilli());
        // A start date after now makes the license not yet valid and records the date for display.
        if (startDate.after(new Date())) {
            stateProperties.put(JProtectionStateProperty.LICENSE_START_DATE_IN_FUTURE, Boolean.TRUE);
            stateProperties.put(JProtectionStateProperty.LICENSE_ISSUE_DATE, startDate);
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_NOT_YET_VALID);
        }

        // Maintenance applies only to the three perpetual types with a positive date. At 60 days
        // or fewer it warns; after the date it only sets LICENSE_MAINTENANCE_EXPIRED, which is not
        // a failure.
        if (isMaintenanceSupported(cloudLicenseType, cloudLicenseProperties.getMaintenanceExpirationDate())) {
            Instant maintenanceExpirationInstant = LicenseUtils.convertLicenseDateToServerAdjustedTime(cloudLicenseProperties.getMaintenanceExpirationDate(), true);
            int daysLeft = ProtectionSupportUtils.getLicenseExpireDaysLeft(new Date(maintenanceExpirationInstant.toEpochMilli()), getType());
            if (daysLeft < 0) {
                stateProperties.put(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED, Boolean.TRUE);
            } else if (daysLeft <= 60) {
                licenseOkWarnings.add(LicenseStateOkWarning.WITHIN_MAINTENANCE_EXPIRATION_WARNING_PERIOD);
                stateProperties.put(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS, daysLeft);
            }
        }

        LicenseType licenseType = convertCloudToTraditionalLicenseType(cloudLicenseType);

        // for MSP, report a failure or a warning when the license server could not be reached
        if (isLicenseCheck && (licenseType == LicenseType.MSP)) {
            // -1 means no connection problem, 0 means the 7-day limit was reached and is a
            // failure, and 1 to 6 are warning days left.
            if (cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays() > -1) {
                if (cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays() == 0) {
                    licenseFailureCauses.add(LicenseStateFailureCause.CLOUD_LICENSE_SERVER_CONNECTION_FAILURE);
                } else {
                    licenseOkWarnings.add(LicenseStateOkWarning.WITHIN_SERVER_CONNECTION_FAILURE_WARNING_PERIOD);
                }
            }
        }

        // Misc properties are built after all the checks above, because getMiscProperties stores
        // the cause set and may add a version failure to it.
        LicenseFeatures licenseFeatures = getLicenseFeatures(cloudLicenseProperties);
        LicenseMiscProperties licenseMiscProperties = getMiscProperties(cloudLicenseProperties,
            stateProperties, licenseFailureCauses, licenseOkWarnings);

        // Decided after getMiscProperties, so a version-incompatibility failure added there also
        // fails the state.
        LicenseState licenseState;
        if (licenseFailureCauses.isEmpty()) {
            licenseState = LicenseState.OK;
        } else {
            licenseState = LicenseState.FAILURE;
            licenseOkWarnings.clear();    // warnings are not needed when there are failures.
        }
        return new LicenseCheckResult<>(licenseState, licenseOkWarnings,
            licenseFailureCauses, stateProperties,
            licenseFeatures, licenseMiscProperties, LiveUxLicensePropertiesImpl.getNoSupportInstance());
    }

    /**
     * 403 FORBIDDEN counts as an invalid key and secret. The license is deactivated locally with
     * that status and true is returned; any other status returns false and the caller decides.
     */
    private boolean handleLicenseAuthenticationException(SlmRestApiException slmException) {
        if (Response.Status.FORBIDDEN.equals(slmException.getStatus())) {
            locallyDeactivateLicense(DEACTIVATED_INVALID_KEY_SECRET);
            return true;
        }
        return false;
    }

    /**
     * Posts a JSON body with a Bearer token header, using a new proxy-aware client for each call.
     * The raw response is returned without any status check, so each caller checks the status
     * itself. Exceptions are mapped by getSlmException.
     */
    public HttpResponse executeSlmApi(String bodyString, String token, String url) throws SlmRestApiException {
        try {
            HttpClient client = new HttpClient2(proxyConfigManager.getConfiguration());

            HttpPost httpRequest = new HttpPost(url);
            StringEntity params = new StringEntity(bodyString);
            httpRequest.addHeader("content-type", "application/json");
            httpRequest.addHeader("Authorization", "Bearer " + token);
            httpRequest.setEntity(params);

            return client.execute(httpRequest);
        } catch (Exception e) {
            LOGGER.error(String.format("SLM API call failed due to %s.", e.getCause()));
            throw getSlmException(e);
        }
    }

    /**
     * Escapes a value for use inside a JSON string literal.
     */
    private static String escapeJson(Object value) {
        // Escapes quotes and backslashes with a backslash and writes other characters below 0x20
        // as a backslash-u escape with four hex digits. A tab (code 9), for example, becomes
        // backslash, u, 0009. Everything else is copied, and a null value becomes the text null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Maps a transport failure to a message and HTTP status. The order matters:
     * UnknownHostException and HttpHostConnectException are both IOExceptions, so they are tested
     * before the general IOException case. Name resolution gives 404, refused connections and
     * other I/O errors give 503, and anything else gives 500.
     */
    private SlmRestApiException getSlmException(Exception e) {
        String msg;
        Response.Status status;

        if (e instanceof UnknownHostException) {
            msg = "Unable to resolve the license server host name due to a DNS or configuration issue.";
            status = Response.Status.NOT_FOUND;
        } else if (e instanceof HttpHostConnectException) {
            msg = "Unable to connect to the license server possibly due to no Internet access or the server being down.";
            status = Response.Status.SERVICE_UNAVAILABLE;
        } else if (e instanceof IOException) {
            msg = "A problem occurred when connecting to the license server.";
            status = Response.Status.SERVICE_UNAVAILABLE;
        } else {
            msg = "Unexpected exception when connecting to the license server.";
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }

        return new SlmRestApiException(msg, status);
    }

    /**
     * Gets the miscellaneous properties associated with the cloud license properties provided
     *
     * @param cloudLicenseProperties    The cloud license properties
     * @param stateProperties           The state properties
     * @param licenseFailureCauses      The license failure causes found
     * @param licenseStateOkWarnings    The license state warnings
     * @return  The miscellaneous properties associated with the given cloud license properties
     */
    private LicenseMiscProperties getMiscProperties(CloudLicenseProperties cloudLicenseProperties, Map<JProtectionStateProperty, Object> stateProperties,
            Set<LicenseStateFailureCause> licenseFailureCauses, Set<LicenseStateOkWarning> licenseStateOkWarnings) {
        ValidationUtils.checkNull(cloudLicenseProperties);
        ValidationUtils.checkNull(stateProperties);
        ValidationUtils.checkNull(licenseFailureCauses);
        ValidationUtils.checkNull(licenseStateOkWarnings);

        // Check license type
        CloudLicenseType cloudLicenseType = CloudLicenseType.getEnumFromString(cloudLicenseProperties.getLicenseType());
        // A license number with no recognized type is reported as UNRECOGNIZED rather than NONE;
        // both fail version compatibility below.
        if (cloudLicenseType == CloudLicenseType.NONE && !cloudLicenseProperties.getLicenseNumber().isEmpty()) {
            cloudLicenseType = CloudLicenseType.UNRECOGNIZED;
        }

        // Check version compatibility
        String licenseCompatibleVersionsString;
        // The stored version text is the SLM's list of compatible product versions;
        // getLicenseVersion reduces it to 14 or 0.
        int licenseVersion = getLicenseVersion(cloudLicenseProperties.getVersion());
        licenseCompatibleVersionsString = cloudLicenseProperties.getVersion();
        BigDecimal minSupportedVersion = (cloudLicenseType == CloudLicenseType.MSP) ?
            MIN_MSP_LICENSE_VERSION : MIN_CLOUD_LICENSE_VERSION;

        // LicenseUtils filters the list with the type's minimum version, 6.1 for MSP and 6.0
        // otherwise.
        List<String> compatibleVersions = LicenseUtils.getFilteredListOfCompatibleProductVersionFromString(licenseCompatibleVersionsString, minSupportedVersion);
        // Trials show a fixed text instead of the list and are exempt from the 9.5 check below.
        if (cloudLicenseType == CloudLicenseType.TRIAL) {
            licenseCompatibleVersionsString = "6.0 or newer";
        } else {
            licenseCompatibleVersionsString = String.join(", ", compatibleVersions);
        }
        LicenseType licenseType = convertCloudToTraditionalLicenseType(cloudLicenseType);
        // No type, an unrecognized type, or a non-trial list without "9.5" fails as not version
        // compatible. For example, a filtered list of 9.4 and 9.5 passes, while 9.4 alone fails.
        if ((licenseType == LicenseType.NONE) || (licenseType == LicenseType.UNRECOGNIZED) ||
            (cloudLicenseType != CloudLicenseType.TRIAL && !compatibleVersions.contains("9.5"))) {
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE);
        }

        // Set the issue date
        long issueDate = cloudLicenseProperties.getStartDate();

        long expirationDate = 0;
        // End and maintenance dates are reported only when the type needs them or they differ from
        // the start date; otherwise they are 0.
        if (isExpirationSupportedInSlmResponse(cloudLicenseType, issueDate, cloudLicenseProperties.getEndDate())) {
            expirationDate = cloudLicenseProperties.getEndDate();
        }

        long maintenanceExpirationDate = 0;
        if (isMaintenanceSupportedInSlmResponse(cloudLicenseType, issueDate, cloudLicenseProperties.getMaintenanceExpirationDate())) {
            maintenanceExpirationDate = cloudLicenseProperties.getMaintenanceExpirationDate();
        }

        // Perpetual types report no expiration type. The actual date is the reported end date,
        // which is 0 for them unless it differs from the start.
        LicenseExpirationType actualLicenseExpirationType = getActualLicenseExpirationType(cloudLicenseType);
        long actualExpirationDate = expirationDate;
        int licenseExpirationWarningPeriodDays = ((int) cloudLicenseProperties.getExpirationWarningDays());

        // These values stay -1 when parseLicensePropertiesToLicenseCheckResult recorded nothing.
        // No method here puts REMAINING_ACTIVATION_DAYS, so it comes only from a map that already
        // holds it.
        int licenseExpirationWarningDays = -1;
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_DAYS)) {
            licenseExpirationWarningDays = (Integer) stateProperties.get(JProtectionStateProperty.REMAINING_DAYS);
        }

        int maintenanceExpirationWarningDays = -1;
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS)) {
            maintenanceExpirationWarningDays = ((Integer) stateProperties.get(JProtectionStateProperty.REMAINING_MAINTENANCE_DAYS));
        }

        boolean isLicenseMaintenanceExpired = false;
        if (stateProperties.containsKey(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED)) {
            isLicenseMaintenanceExpired = ((Boolean) stateProperties.get(JProtectionStateProperty.LICENSE_MAINTENANCE_EXPIRED));
        }

        int activationGracePeriodWarningDays = -1;
        if (stateProperties.containsKey(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS)) {
            activationGracePeriodWarningDays = ((Integer) stateProperties.get(JProtectionStateProperty.REMAINING_ACTIVATION_DAYS));
        }

        // The billing zone comes from the license only for MSP; other types report the JVM default
        // zone.
        LicenseMiscProperties licenseMiscProperties = new LicenseMiscPropertiesImpl(LicenseFrameworkType.CLOUD, licenseVersion,
            licenseCompatibleVersionsString, cloudLicenseProperties.getLicenseNumber(), licenseType, LicenseEdition.ENTERPRISE,
            cloudLicenseType.getEula(), issueDate, expirationDate, maintenanceExpirationDate,
            actualLicenseExpirationType, actualExpirationDate, licenseExpirationWarningPeriodDays,
            licenseExpirationWarningDays, licenseFailureCauses, maintenanceExpirationWarningDays, isLicenseMaintenanceExpired,
            cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays(), activationGracePeriodWarningDays,
            licenseStateOkWarnings, (licenseType == LicenseType.MSP) ? cloudLicenseProperties.getBillingTimeZoneId()
            : ZoneId.systemDefault(), slmSettings.isUsingProductionSlm());

        return licenseMiscProperties;
    }

    /**
     * Gets the license features for the cloud license properties provided
     *
     * @param cloudLicenseProperties The cloud license properties
     * @return The license features granted by the cloud license type
     */
    private LicenseFeatures getLicenseFeatures(CloudLicenseProperties cloudLicenseProperties) {
        // Derives limits and feature flags from the cloud type; a NONE type returns the default
        // features unchanged.
        CloudLicenseType cloudLicenseType = CloudLicenseType.getEnumFromString(cloudLicenseProperties.getLicenseType());

        // A non-cloud license might have been installed instead
        if (cloudLicenseType == CloudLicenseType.NONE) {
            return LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }

        // Applies per-type defaults and caps, for example SMB with 350 devices gives 200, and a
        // trial with 0 gives 10.
        int maxNumberOfDevices = getMaxNumberOfDevices(cloudLicenseType, cloudLicenseProperties.getMaxDevices());
        int maxNumberOfAgents = getMaxNumberOfAgents(cloudLicenseType, cloudLicenseProperties.isUxAgentsSupported(), cloudLicenseProperties.getMaxAgents());

        boolean isQosMonitoringEnabled = true; // For all cloud license types
        boolean isQosConfigurationEnabled = true;
        boolean isHistoricalFlowSupported = true;
        boolean isNetFlowEnabled = true;
        boolean isRoutingEnabled = true;
        // IP SLA and LAN are off only for the two WAN types; the other five flags are on for each
        // cloud type.
        boolean isIpSlaEnabled = ((cloudLicenseType != CloudLicenseType.WAN_PERPETUAL) && (cloudLicenseType != CloudLicenseType.WAN_SUBSCRIPTION));
        boolean isLanEnabled = ((cloudLicenseType != CloudLicenseType.WAN_PERPETUAL) && (cloudLicenseType != CloudLicenseType.WAN_SUBSCRIPTION));

        // 14 days in milliseconds for WAN types, 5 for SMB, and null for every other type.
        Long databasePurgeAge = getDatabasePurgeAge(cloudLicenseType);

        return new LicenseFeaturesImpl(
            false,
            false,
            maxNumberOfDevices,
            maxNumberOfAgents,
            cloudLicenseProperties.getCloudEntityCount(),
            isQosMonitoringEnabled,
            isQosConfigurationEnabled,
            isHistoricalFlowSupported,
            isNetFlowEnabled,
            isRoutingEnabled,
            isIpSlaEnabled,
            isLanEnabled,
            false,
            databasePurgeAge);
    }

    /**
     * Turns an authentication or activation reply into CloudLicenseProperties. The local MAC,
     * deactivation status, notice flags and MSP tracking values are kept from the field. Dates are
     * ISO instants converted to epoch milliseconds, and the end and maintenance dates are
     * normalized against the start and set to 0 when not meaningful for the type.
     * IllegalArgumentException or NullPointerException, such as a non-numeric warning-days value,
     * becomes a 500 SlmRestApiException.
     */
    private CloudLicenseProperties parseSlmResponse(CloudLicenseSlmResponse cloudLicenseSlmResponse, String key)
            throws SlmRestApiException {
        try {

            // A reply must carry a license number.
            ValidationUtils.checkEmptyString(cloudLicenseSlmResponse.getLicenseNumber());

            synchronized (licensePropertiesLock) {

                long startDate = parseDateString(cloudLicenseSlmResponse.getStartDate());
                long maintenanceExpiration = LicenseUtils.normalizeExpirationDateWithStartDate(
                        startDate, parseDateString(cloudLicenseSlmResponse.getMaintenanceExpirationDate()));
                CloudLicenseType cloudLicenseType = CloudLicenseType.getEnumFromString(cloudLicenseSlmResponse.getType());
                // For example, a perpetual type whose maintenance date is not after its start gets
                // 0, which isMaintenanceSupported later reads as no maintenance.
                if (!isMaintenanceSupportedInSlmResponse(cloudLicenseType, startDate, maintenanceExpiration)) {
                    maintenanceExpiration = 0;
                }
                long endDate = LicenseUtils.normalizeExpirationDateWithStartDate(
                        startDate, parseDateString(cloudLicenseSlmResponse.getEndDate()));
                // For perpetual and MSP types, an end date equal to the start means no expiry and
                // is stored as 0; isExpirationSupported then skips the expiry check.
                if (!isExpirationSupportedInSlmResponse(cloudLicenseType, startDate, endDate)) {
                    endDate = 0;
                }

                ZoneId billingTimeZoneId;
                try {
                    // An empty billing zone, or one ZoneId.of rejects, falls back to the JVM
                    // default zone instead of failing the parse.
                    billingTimeZoneId = Strings.isNullOrEmpty(cloudLicenseSlmResponse.getBillingTimeZone()) ?
                            ZoneId.systemDefault() : ZoneId.of(cloudLicenseSlmResponse.getBillingTimeZone());
                } catch (DateTimeException dte) {
                    LOGGER.warn("Invalid timezone id given by SLM : " + cloudLicenseSlmResponse.getBillingTimeZone());
                    billingTimeZoneId = ZoneId.systemDefault();
                }
                // The agent count is kept only when the reply says UX agents are included;
                // otherwise it is 0.
                int maxAgents = cloudLicenseSlmResponse.hasUXAgent() ? cloudLicenseSlmResponse.getAgentCount() : 0;
                int cloudEntityCount = cloudLicenseSlmResponse.getCloudEntityCount();
                // The key comes from the request and the secret from the reply. Warning days are
                // -1 when missing, and a non-numeric value throws NumberFormatException, which the
                // catch below handles as an IllegalArgumentException.
                CloudLicenseProperties cloudLicenseProperties1 = new CloudLicenseProperties(cloudLicenseProperties.getMacAddress(),
                        key, cloudLicenseSlmResponse.getSecret(), cloudLicenseProperties.getDeactivationStatus(),
                        cloudLicenseSlmResponse.getLicenseNumber(), cloudLicenseSlmResponse.getType(),
                        cloudLicenseSlmResponse.getCompatibleVersions(), cloudLicenseSlmResponse.getDeviceCount(),
                        cloudLicenseSlmResponse.hasUXAgent(), maxAgents, cloudEntityCount, startDate, endDate, parseDateString(cloudLicenseSlmResponse.getActivationDate()),
                        maintenanceExpiration, Strings.isNullOrEmpty(cloudLicenseSlmResponse.getExpirationWarningDays()) ? -1 : Long.parseLong(cloudLicenseSlmResponse.getExpirationWarningDays()),
                        cloudLicenseProperties.isTrialInstallationSlmNotified(),
                        cloudLicenseProperties.isLicenseExpirationSlmNotified(),
                        cloudLicenseProperties.isMaintenanceExpirationSlmNotified(),
                        cloudLicenseProperties.isMaintenanceExpirationUserNotified(),
                        cloudLicenseSlmResponse.isActivated(), billingTimeZoneId,
                        cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays(),
                        cloudLicenseProperties.getLastSuccessfulMspPostTimeToSlm());

                return cloudLicenseProperties1;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            LOGGER.error("Unable to parse the response from the SLM.", e);
            throw new SlmRestApiException("Unable to parse the response from the SLM.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Gets the cloud license version for the string of version(s) provided.
     *
     * @param compatibleVersions A String containing the product versions that are compatible with the license.
     * @return 14 if any of the compatible versions maps to license version 14, otherwise 0
     */
    int getLicenseVersion(String compatibleVersions) {
        // Versions are not filtered by a minimum here (null is passed), unlike in
        // getMiscProperties.
        List<String> cloudLicenseVersions = LicenseUtils.getFilteredListOfCompatibleProductVersionFromString(compatibleVersions, null);

        int maxCloudLicenseVersion = 0;

        for (String version : cloudLicenseVersions) {
            // Versions missing from the constant table are skipped, as are those mapping to any
            // number other than 14.
            if (!LicenseConstants.PRODUCT_VERSION_STRING_TO_LICENSE_VERSION_MAP.containsKey(version)) {
                continue;
            }

            int cloudLicenseVersion = LicenseConstants.PRODUCT_VERSION_STRING_TO_LICENSE_VERSION_MAP.get(version);

            if (cloudLicenseVersion == 14) {
                return cloudLicenseVersion;
            }
        }

        return maxCloudLicenseVersion;
    }

    /**
     * Like parseSlmResponse, but for a trial registration reply. Key and secret come from the
     * reply, the activation date equals the start date, maintenance is 0, the zone is the JVM
     * default, and the activated flag is kept from the field. The same two exception types become
     * a 500.
     */
    private CloudLicenseProperties parseTrialLicenseSlmResponse(CloudTrialLicenseSlmResponse cloudLicenseSlmResponse) throws SlmRestApiException {
        try {
            synchronized (licensePropertiesLock) {
                long startDate = parseDateString(cloudLicenseSlmResponse.getStartDate());
                long endDate = LicenseUtils.normalizeExpirationDateWithStartDate(
                        startDate, parseDateString(cloudLicenseSlmResponse.getEndDate()));
                long maintenanceDate = 0;
                ValidationUtils.checkEmptyString(cloudLicenseSlmResponse.getLicenseNumber());
                int cloudEntityCount = cloudLicenseSlmResponse.getCloudEntityCount();
                CloudLicenseProperties cloudLicenseProperties1 = new CloudLicenseProperties(cloudLicenseProperties.getMacAddress(),
                        cloudLicenseSlmResponse.getKey(), cloudLicenseSlmResponse.getSecret(), cloudLicenseProperties.getDeactivationStatus(),
                        cloudLicenseSlmResponse.getLicenseNumber(), cloudLicenseSlmResponse.getType(), cloudLicenseSlmResponse.getCompatibleVersions(),
                        cloudLicenseSlmResponse.getDeviceCount(), cloudLicenseSlmResponse.hasUXAgent(), cloudLicenseSlmResponse.getAgentCount(), cloudEntityCount,
                        startDate,
                        endDate, startDate, maintenanceDate, Strings.isNullOrEmpty(cloudLicenseSlmResponse.getExpirationWarningDays()) ? -1
                                : Long.parseLong(cloudLicenseSlmResponse.getExpirationWarningDays()),
                        cloudLicenseProperties.isTrialInstallationSlmNotified(),
                        cloudLicenseProperties.isLicenseExpirationSlmNotified(),
                        cloudLicenseProperties.isMaintenanceExpirationSlmNotified(),
                        cloudLicenseProperties.isMaintenanceExpirationUserNotified(),
                        cloudLicenseProperties.isActivated(), ZoneId.systemDefault(),
                        cloudLicenseProperties.getLicenseServerConnectionFailureWarningDays(),
                        cloudLicenseProperties.getLastSuccessfulMspPostTimeToSlm());

                return cloudLicenseProperties1;
            }
        } catch (IllegalArgumentException | NullPointerException ex) {
            LOGGER.error("Invalid arguments given by SLM api", ex);
            throw new SlmRestApiException("Unable to parse the response from the SLM.", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * True for non-perpetual, non-MSP types, or for any type with a non-zero end date;
     * parseSlmResponse stores 0 to mean no expiry.
     */
    private boolean isExpirationSupported(CloudLicenseType cloudLicenseType, long licenseEndDate) {
        return ((cloudLicenseType != CloudLicenseType.ENTERPRISE_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.WAN_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.SMB_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.MSP))
                || (licenseEndDate != 0);
    }

    /**
     * Only perpetual types with a positive maintenance date get maintenance checked.
     */
    private boolean isMaintenanceSupported(CloudLicenseType cloudLicenseType, long maintenanceExpirationDate) {
        return ((cloudLicenseType == CloudLicenseType.ENTERPRISE_PERPETUAL)
                || (cloudLicenseType == CloudLicenseType.WAN_PERPETUAL)
                || (cloudLicenseType == CloudLicenseType.SMB_PERPETUAL)) && (maintenanceExpirationDate > 0);
    }

    /**
     * Reply-side version of isExpirationSupported: the end date is compared with the start date
     * rather than with 0.
     */
    private boolean isExpirationSupportedInSlmResponse(CloudLicenseType cloudLicenseType, long licenseStartDate, long licenseEndDate) {
        return ((cloudLicenseType != CloudLicenseType.ENTERPRISE_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.WAN_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.SMB_PERPETUAL)
                && (cloudLicenseType != CloudLicenseType.MSP))
                || (licenseEndDate != licenseStartDate);
    }

    /**
     * Reply-side version of isMaintenanceSupported: maintenance counts only when its date is after
     * the start date.
     */
    private boolean isMaintenanceSupportedInSlmResponse(CloudLicenseType cloudLicenseType, long licenseStartDate, long maintenanceExpirationDate) {
        return ((cloudLicenseType == CloudLicenseType.ENTERPRISE_PERPETUAL)
                || (cloudLicenseType == CloudLicenseType.WAN_PERPETUAL)
                || (cloudLicenseType == CloudLicenseType.SMB_PERPETUAL)) && (maintenanceExpirationDate > licenseStartDate);
    }

    /**
     * Maps cloud types onto the shared LicenseType used in misc properties and notices: trial is
     * temporary, perpetual and partner types are permanent, subscription and field-services types
     * are subscriptions, and MSP stays MSP.
     */
    private LicenseType convertCloudToTraditionalLicenseType(CloudLicenseType cloudLicenseType) {
        switch (cloudLicenseType) {
            case TRIAL:
                return LicenseType.TEMPORARY;
            case CISCO:
                return LicenseType.PERMANENT;
            case ENTERPRISE_PERPETUAL:
                return LicenseType.PERMANENT;
            case ENTERPRISE_SUBSCRIPTION:
                return LicenseType.SUBSCRIPTION;
            case WAN_PERPETUAL:
                return LicenseType.PERMANENT;
            case WAN_SUBSCRIPTION:
                return LicenseType.SUBSCRIPTION;
            case SMB_PERPETUAL:
                return LicenseType.PERMANENT;
            case SMB_SUBSCRIPTION:
                return LicenseType.SUBSCRIPTION;
            case FIELD_SERVICES:
                return LicenseType.SUBSCRIPTION;
            case PARTNER:
                return LicenseType.PERMANENT;
            case MSP:
                return LicenseType.MSP;
            case UNRECOGNIZED:
                return LicenseType.UNRECOGNIZED;
            case NONE:
                return LicenseType.NONE;
            default:
                return LicenseType.NONE;
        }
    }

    /**
     * Perpetual types report no expiration; every other type, MSP included, reports normal
     * expiration.
     */
    private LicenseExpirationType getActualLicenseExpirationType(CloudLicenseType cloudLicenseType) {
        switch (cloudLicenseType) {
            case ENTERPRISE_PERPETUAL:
            case WAN_PERPETUAL:
            case SMB_PERPETUAL:
                return LicenseExpirationType.NONE;
            default:
                return LicenseExpirationType.NORMAL;
        }
    }

    /**
     * Returns 0 for perpetual types and the given date for every other type.
     */
    private long getActualExpirationDate(CloudLicenseType cloudLicenseType, long expirationDate) {
        switch (cloudLicenseType) {
            case ENTERPRISE_PERPETUAL:
            case WAN_PERPETUAL:
            case SMB_PERPETUAL:
                return 0;
            default:
                return expirationDate;
        }
    }

    /**
     * When the SLM gives 0, trial and partner types default to 10 devices. SMB types are capped at
     * 200 and field services at 100; for example field services with 150 gives 100. MSP is fixed
     * at 10000000, and unlisted types get 0.
     */
    private int getMaxNumberOfDevices(CloudLicenseType cloudLicenseType, int maxDevices) {
        switch (cloudLicenseType) {
            case TRIAL:
            case PARTNER:
                return (maxDevices == 0) ? 10 : maxDevices;
            case CISCO:
                return (maxDevices == 0) ? 25 : maxDevices;
            case ENTERPRISE_PERPETUAL:
            case WAN_PERPETUAL:
            case ENTERPRISE_SUBSCRIPTION:
            case WAN_SUBSCRIPTION:
                return (maxDevices == 0) ? 0 : maxDevices;
            case SMB_PERPETUAL:
            case SMB_SUBSCRIPTION:
                return (maxDevices == 0) ? 0 : (maxDevices > 200) ? 200 : maxDevices;
            case FIELD_SERVICES:
                return (maxDevices == 0) ? 0 : (maxDevices > 100) ? 100 : maxDevices;
            case MSP:
                return 10000000;
            default:
                return 0;
        }
    }

    /**
     * No UX support means 0 agents. Otherwise MSP gets a fixed 10000000 and other types get the
     * SLM's count.
     */
    private int getMaxNumberOfAgents(CloudLicenseType cloudLicenseType, boolean isLiveUxSupported, int maxAgents) {
        if (!isLiveUxSupported) {
            return 0;
        } else {
            if (cloudLicenseType == CloudLicenseType.MSP) {
                return 10000000;
            } else {
                return maxAgents;
            }
        }
    }

    private Long getDatabasePurgeAge(CloudLicenseType cloudLicenseType) {
        switch (cloudLicenseType) {
            case WAN_PERPETUAL:
            case WAN_SUBSCRIPTION:
                return TimeUnit.DAYS.toMillis(14);
            case SMB_PERPETUAL:
            case SMB_SUBSCRIPTION:
                return TimeUnit.DAYS.toMillis(5);
            default:
                return null;
        }
    }

    /**
     * Turns the deactivation status into failure causes and the CAN_DEACTIVATE flag. With
     * NOT_DEACTIVATED, a "0" or non-local MAC needs activation, while a local MAC removes any
     * activation or deactivation cause already in the set and allows deactivation. Other status
     * values add nothing and leave CAN_DEACTIVATE unset.
     */
    private void checkLicenseActivationState(CloudLicenseProperties cloudLicenseProperties, Map<JProtectionStateProperty, Object> stateProperties,
            Set<LicenseStateFailureCause> licenseFailureCauses) {
        String macAddress = cloudLicenseProperties.getMacAddress();
        if (cloudLicenseProperties.getDeactivationStatus() == NOT_DEACTIVATED) {
            if (macAddress.equals(NO_MAC_ADDRESS) || !hasLocalMacAddress(macAddress)) {
                licenseFailureCauses.add(LicenseStateFailureCause.NEEDS_ACTIVATION);
                stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, false);
            } else {
                licenseFailureCauses.remove(LicenseStateFailureCause.NEEDS_ACTIVATION);
                licenseFailureCauses.remove(LicenseStateFailureCause.LICENSE_DEACTIVATED);
                licenseFailureCauses.remove(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING);
                stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, true);
            }
        } else if (cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED) {
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_DEACTIVATED);
            stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, false);
        } else if (cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_PENDING) {
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING);
            stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, false);
        } else if (cloudLicenseProperties.getDeactivationStatus() == DEACTIVATED_INVALID_KEY_SECRET) {
            licenseFailureCauses.add(LicenseStateFailureCause.LICENSE_DEACTIVATED);
            licenseFailureCauses.add(LicenseStateFailureCause.INVALID_KEY_AND_SECRET);
            stateProperties.put(JProtectionStateProperty.CAN_DEACTIVATE, false);
        }
    }

    /**
     * Finds the interface bound to the given local IP and formats its 6-byte hardware address as
     * lowercase colon-separated hex, for example 00:1a:2b:3c:4d:5e. An empty IP, no interface, an
     * address that is not 6 bytes long, or any error returns NO_MAC_ADDRESS.
     */
    private String getLocalMacAddress(String ipAddress) {
        if (!Strings.isNullOrEmpty(ipAddress)) {
            try {
                NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
                if (network == null) {
                    return NO_MAC_ADDRESS;
                } else {
                    byte[] mac = network.getHardwareAddress();
                    if (mac != null && mac.length == 6) {
                        StringBuilder sb = new StringBuilder(18);
                        for (byte b : mac) {
                            if (sb.length() > 0) {
                                sb.append(':');
                            }
                            // For a byte, %02x uses the unsigned value, so a byte of 0xAB prints
                            // as ab with no sign.
                            sb.append(String.format("%02x", b));
                        }
                        return sb.toString();
                    } else {
                        return NO_MAC_ADDRESS;
                    }
                }
            } catch (Exception e) {
                LOGGER.error(String.format("Unable to get the MAC address for IP address : %s", ipAddress), e);
                return NO_MAC_ADDRESS;
            }
        } else {
            return NO_MAC_ADDRESS;
        }
    }

    /**
     * True only when some interface's 6-byte address, formatted as in getLocalMacAddress, equals
     * the given text exactly, so stored MACs must use that lowercase colon form. Empty, "0" or any
     * error gives false.
     */
    private boolean hasLocalMacAddress(String macAddress) {
        if (!Strings.isNullOrEmpty(macAddress) && !NO_MAC_ADDRESS.equals(macAddress)) {
            String localMac;
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface network = networkInterfaces.nextElement();
                    // A null entry stops the search at once with false.
                    if (network == null) {
                        return false;
                    }
                    byte[] mac = network.getHardwareAddress();
                    if (mac != null && mac.length == 6) {
                        StringBuilder sb = new StringBuilder(18);
                        for (byte b : mac) {
                            if (sb.length() > 0) {
                                sb.append(':');
                            }
                            sb.append(String.format("%02x", b));
                        }
                        localMac = sb.toString();
                        if (localMac.equals(macAddress)) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                LOGGER.error(String.format("unable to get local mac address : %s.", macAddress), e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Parses an ISO-8601 instant to epoch milliseconds. Null or empty text gives 0, and unparsable
     * text is logged as a warning and also gives 0.
     */
    private static long parseDateString(String dateString) {
        if (Strings.isNullOrEmpty(dateString)) {
            return 0L;
        }

        try {
            return Instant.parse(dateString).toEpochMilli();
        } catch (Exception e) {
            LOGGER.warn(String.format("Unable to parse %s into a valid date.", dateString), e);
            return 0L;
        }
    }

    @Override
    public void addLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> listener) {
        // Null listeners are rejected on both add and remove.
        ValidationUtils.checkNull(listener);
        this.listeners.addListener(listener);
    }

    @Override
    public void removeLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> listener) {
        ValidationUtils.checkNull(listener);
        this.listeners.removeListener(listener);
    }

    @Override
    public LicenseFrameworkType getType() {
        return LicenseFrameworkType.CLOUD;
    }

    /**
     * Nothing to release, because HTTP clients are created per call.
     */
    @Override
    public void shutDown() {}

    /**
     * Each notice flag belongs to the one stored license, so the license number argument is not
     * read.
     */
    @Override
    public boolean hasSlmTrialLicenseNoticeBeenGiven(String licenseNumber) {
        return cloudLicenseProperties.isTrialInstallationSlmNotified();
    }

    @Override
    public void setSlmTrialLicenseNoticeGiven(String licenseNumber, boolean noticeGiven) {
        // Changes the field in place and saves it; a failed save is only logged and the in-memory
        // flag stays set.
        cloudLicenseProperties.setTrialInstallationSlmNotified(noticeGiven);
        writeLicenseNoException(cloudLicenseProperties, "Unable to save notification setting.");
    }

    @Override
    public boolean hasMaintenanceExpirationNoticeBeenGiven(String licenseNumber) {
        return cloudLicenseProperties.isMaintenanceExpirationUserNotified();
    }

    @Override
    public void setMaintenanceExpirationNoticeGiven(String licenseNumber, boolean noticeGiven) {
        cloudLicenseProperties.setMaintenanceExpirationUserNotified(noticeGiven);
        writeLicenseNoException(cloudLicenseProperties, "Unable to save notification setting.");
    }

    @Override
    public boolean hasSlmMaintenanceExpirationNoticeBeenGiven(String licenseNumber) {
        return cloudLicenseProperties.isMaintenanceExpirationSlmNotified();
    }

    @Override
    public void setSlmMaintenanceExpirationNoticeGiven(String licenseNumber, boolean noticeGiven) {
        cloudLicenseProperties.setMaintenanceExpirationSlmNotified(noticeGiven);
        writeLicenseNoException(cloudLicenseProperties, "Unable to save notification setting.");
    }

    @Override
    public boolean hasSlmLicenseExpirationNoticeBeenGiven(String licenseNumber) {
        return cloudLicenseProperties.isLicenseExpirationSlmNotified();
    }

    @Override
    public void setSlmLicenseExpirationNoticeGiven(String licenseNumber, boolean noticeGiven) {
        cloudLicenseProperties.setLicenseExpirationSlmNotified(noticeGiven);
        writeLicenseNoException(cloudLicenseProperties, "Unable to save notification setting.");
    }

    /**
     * Builds an HTML message for one of three notice ids and posts it, with the id as subject, to
     * the notification URL. It returns true only on a 200. Unknown ids, a trial notice without
     * contact details, or any exception give false.
     */
    @Override
    public boolean notifySlm(String noticeId, LicenseMiscProperties licenseMiscProperties) {
        ValidationUtils.checkEmptyString(noticeId);
        ValidationUtils.checkNull(licenseMiscProperties);

        String msg;
        if (noticeId.equals("SLM Trial License Notification")) {
            String userInfo = readContactInfo(licenseMiscProperties.getLicenseFrameworkType());

            // An empty contact string, from a missing or unreadable file, cancels the trial
            // notice.
            if (userInfo != null && userInfo.isEmpty()) {
                return false;
            }
            msg = String.format("A trial license %s has been installed on %s.<br/><br/>The user's information is listed below: %s",
                    licenseMiscProperties.getLicenseNumber(),
                    ResponseUtils.convertToStandardTime(licenseMiscProperties.getIssueDate()), userInfo);
        } else if (noticeId.equals("SLM License Expiration")) {
            String userInfoMsg = readContactInfo(licenseMiscProperties.getLicenseFrameworkType());
            // Temporary licenses with contact details get a heading before them; otherwise the
            // contact text is appended as read.
            if (licenseMiscProperties.getLicenseType() == LicenseType.TEMPORARY && !userInfoMsg.isEmpty()) {
                userInfoMsg = String.format("The user's information is listed below: %s", userInfoMsg);
            }

            String licenseType = getLicenseTypeAlternateName(licenseMiscProperties.getLicenseType());
            // The expiring-warning flag chooses between "will expire in N days" and "expired on",
            // for example 12 warning days gives "will expire in 12 days".
            if (licenseMiscProperties.isWithinLicenseExpiringWarningPeriod()) {
                msg = String.format("%s license %s will expire in %s days. The expiration date is %s. %s", licenseType,
                        licenseMiscProperties.getLicenseNumber(), licenseMiscProperties.getLicenseExpiringWarningDays(),
                        ResponseUtils.convertToStandardTime(licenseMiscProperties.getExpirationDate()), userInfoMsg);
            } else {
                msg = String.format("%s license %s expired on %s. %s", licenseType,
                        licenseMiscProperties.getLicenseNumber(),
                        ResponseUtils.convertToStandardTime(licenseMiscProperties.getExpirationDate()), userInfoMsg);
            }

        } else if (noticeId.equals("SLM Maintenance Expiration")) {
            if (licenseMiscProperties.isWithinMaintenanceExpiringWarningPeriod()) {
                msg = String.format("The maintenance for license %s will expire in %s days. The maintenance expiration date is %s.",
                        licenseMiscProperties.getLicenseNumber(), licenseMiscProperties.getMaintenanceExpiringWarningDays(),
                        ResponseUtils.convertToStandardTime(licenseMiscProperties.getMaintainanceExpirationDate()));
            } else {
                msg = String.format("The maintenance for license %s has expired on %s.", licenseMiscProperties.getLicenseNumber(),
                        ResponseUtils.convertToStandardTime(licenseMiscProperties.getMaintainanceExpirationDate()));
            }
        } else {
            LOGGER.warn(String.format("Invalid notice ID found while notifying to SLM: %s", noticeId));
            return false;
        }

        String bodyString = "{ " +
                " \"subject\": \"" + escapeJson(noticeId) + "\", " +
                " \"body\": \"" + escapeJson(msg) + "\"}";

        try {
            // Each notice gets its own service token; a failure to get it falls into the catch
            // below and returns false.
            HttpResponse response = executeSlmApi(bodyString, getApiToken().getAccessToken(), slmSettings.getNotificationUrl());
            if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                LOGGER.info(String.format("Notification to SLM has been successfully sent for license %s ", licenseMiscProperties.getLicenseNumber()));
                return true;
            } else {
                String errorMsg = EntityUtils.toString(response.getEntity());
                LOGGER.error(String.format("Notification to SLM failed for license %s due to status code %d: %s", licenseMiscProperties.getLicenseNumber(),
                        response.getStatusLine().getStatusCode(), errorMsg));
                return false;
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to send the notification to SLM for license %s", licenseMiscProperties.getLicenseNumber()), e);
            return false;
        }
    }

    /**
     * Display names used in expiration notices; any unlisted type reads Unknown.
     */
    private String getLicenseTypeAlternateName(LicenseType licenseType) {
        switch (licenseType) {
            case TEMPORARY:
                return "Trial";
            case EXTENDED_TRIAL:
                return "Extended trial";
            case PERMANENT:
                return "Perpetual";
            case SUBSCRIPTION:
                return "Subscription";
            case MSP:
                return "Managed Services Providers";
            default:
                return "Unknown";
        }
    }

    /**
     * Reads the contact properties for the framework type: legacy uses contact.properties, every
     * other type uses cloud.contact.properties in the app data folder. A missing or unreadable
     * file gives an empty string.
     */
    private String readContactInfo(LicenseFrameworkType licenseFrameworkType) {
        File contactInfoFile = (licenseFrameworkType == LicenseFrameworkType.LEGACY)
                ? new File(FileManagement.getAppDataDir(), "contact.properties")
                : new File(FileManagement.getAppDataDir(), "cloud.contact.properties");

        if (contactInfoFile.exists()) {
            Properties properties = new Properties();
            try (FileInputStream fos = new FileInputStream(contactInfoFile)) {
                properties.load(fos);
                return getUserInfoString(properties);
            } catch (Exception e) {
                LOGGER.error("Unable to read contact.properties file.", e);
                return "";
            }
        }
        LOGGER.error("Contact information not found for trial legacy license.");
        return "";
    }

    private String getUserInfoString(Properties properties) {
        ValidationUtils.checkNull(properties);
        // A missing property appears as null, because getProperty returns null and string
        // concatenation prints it.
        return "<br/><br/>  E-Mail: " + (properties.getProperty("email")) +
                "<br/>  First Name: " + (properties.getProperty("firstName")) +
                "<br/>  Last Name: " + (properties.getProperty("lastName")) +
                "<br/>  Company: " + (properties.getProperty("company")) +
                "<br/>  Address Line1: " + (properties.getProperty("addressLine1")) +
                "<br/>  Address Line2: " + (properties.getProperty("addressLine2")) +
                "<br/>  City: " + (properties.getProperty("city")) +
                "<br/>  State: " + (properties.getProperty("state")) +
                "<br/>  Country: " + (properties.getProperty("country")) +
                "<br/>  Phone: " + (properties.getProperty("phone")) +
                "<br/>  Zip: " + (properties.getProperty("zip"));
    }

    /**
     * Writes the user information in the supplied cloud trial license request
     * 
     * @param request The trial license request holding the user's contact details
     */
    private void writeUserInformation(CloudNewTrialLicenseRequest request) {
        // Saves the trial contact details to cloud.contact.properties, the file readContactInfo
        // reads for cloud notices. Properties.put throws on a null value, so a request with a null
        // field leaves the newly created file without properties; errors are only logged.
        File userInfoFile = new File(FileManagement.getAppDataDir(), "cloud.contact.properties");

        try {
            userInfoFile.createNewFile();
            Properties properties = new Properties();
            properties.put("firstName", request.getFirstName());
            properties.put("lastName", request.getLastName());
            properties.put("email", request.getEmail());
            properties.put("company", request.getCompany());
            properties.put("phone", request.getPhone());
            properties.put("addressLine1", request.getAddressLine1());
            properties.put("addressLine2", request.getAddressLine2());
            properties.put("city", request.getCity());
            properties.put("state", request.getState());
            properties.put("zip", request.getZip());
            properties.put("country", request.getCountry());

            try (FileOutputStream fos = new FileOutputStream(userInfoFile)) {
                properties.store(fos, "User Information");
            }
        } catch (Exception e) {
            LOGGER.error("Unable to store user information.", e);
        }
    }

    /**
     * Gets the SLM Base URI
     * @return the base URI corresponding to the production or non-production SLM,
     * as determined by the usingProductionSlm flag.
     */
    public String getSLMBaseUri() {
        // The versioned base URI (host plus /v1) on which every SLM endpoint here is built.
        return slmSettings.baseUri;
    }

    /**
     * Endpoint settings fixed at construction. The host comes from LicenseUtils for production or
     * not, each URL is derived from the base URI, and the token API id and secret are constant
     * fields.
     */
    @Immutable
    private static class SlmSettings {
        private final boolean usingProductionSlm;
        /**
         * Service credentials that getApiToken and getActivationMacAddress send to the token URL.
         */
        private final String tokenApiId = "YOUR_SLM_TOKEN_API_ID";
        private final String tokenApiSecret = "YOUR_SLM_TOKEN_API_SECRET";
        private final String licenseHost;
        private final String baseUri;
        private final String tokenUrl;
        private final String licenseAuthenticationUrl;
        private final String licenseActivationUrl;
        private final String trialLicenseNewUserUrl;
        private final String deactivationUrl;
        private final String notificationUrl;
        private final String mspLicenseDeviceCountUrl;
        private final String nonMspLicenseDeviceCountUrl;


        public SlmSettings(boolean usingProductionSlm) {
            this.usingProductionSlm = usingProductionSlm;
            this.licenseHost = LicenseUtils.getLicenseHostUrl(usingProductionSlm);
            // For example, a host H gives the base H/v1 and the token URL H/v1/auth/accessToken.
            this.baseUri = this.licenseHost + "/v1";
            this.tokenUrl = this.baseUri + "/auth/accessToken";
            this.licenseAuthenticationUrl = this.baseUri + "/nx-licenses/authenticate";
            this.licenseActivationUrl = this.baseUri + "/nx-licenses/activate";
            this.trialLicenseNewUserUrl = this.baseUri + "/nx-licenses/trialLicenseNewUser";
            this.deactivationUrl = this.baseUri + "/nx-licenses/deactivate";
            this.notificationUrl = this.baseUri + "/nx-licenses/notifySales";
            this.mspLicenseDeviceCountUrl = this.baseUri + "/msp/deviceCount";
            this.nonMspLicenseDeviceCountUrl = this.baseUri + "/nx-licenses/deviceCount";
        }

        public boolean isUsingProductionSlm() {
            return usingProductionSlm;
        }

        public String getTokenApiId() {
            return tokenApiId;
        }

        public String getTokenApiSecret() {
            return tokenApiSecret;
        }

        public String getLicenseHost() {
            return licenseHost;
        }

        public String getBaseUri() {
            return baseUri;
        }

        public String getTokenUrl() {
            return tokenUrl;
        }

        public String getLicenseAuthenticationUrl() {
            return licenseAuthenticationUrl;
        }

        public String getLicenseActivationUrl() {
            return licenseActivationUrl;
        }

        public String getTrialLicenseNewUserUrl() {
            return trialLicenseNewUserUrl;
        }

        public String getDeactivationUrl() {
            return deactivationUrl;
        }

        public String getNotificationUrl() {
            return notificationUrl;
        }

        public String getMspLicenseDeviceCountUrl() {
            return mspLicenseDeviceCountUrl;
        }

        public String getNonMspLicenseDeviceCountUrl() {
            return nonMspLicenseDeviceCountUrl;
        }
    }

    // SalesForce error body returned by the SLM
    private static class SalesForceError {
        /**
         * Gson fills these fields by name. errorCode picks the message in
         * registerAndGetTrialLicenseInternal, name is the fallback when no code is given, and
         * fields lists the fields named in the message.
         */
        private String name;
        private String errorCode;
        private List<String> fields;

        public SalesForceError() {
        }

        public String getName() {
            return name;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public List<String> getFields() {
            return fields;
        }
    }

    // StormPath error body returned by the SLM
    private static class StormPathError {
        /**
         * Gson fills these fields by name. Only userMessage and status are read; they become the
         * message and HTTP status of the thrown exception.
         */
        private String name;
        private Integer status;
        private Integer code;
        private String userMessage;
        private String developerMessage;
        private String moreInfo;
        private String requestId;
        private String url;
        private String method;
        private String message;

        public StormPathError() {
        }

        public String getName() {
            return name;
        }

        public Integer getStatus() {
            return status;
        }

        public Integer getCode() {
            return code;
        }

        public String getUserMessage() {
            return userMessage;
        }

        public String getDeveloperMessage() {
            return developerMessage;
        }

        public String getMoreInfo() {
            return moreInfo;
        }

        public String getRequestId() {
            return requestId;
        }

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public String getMessage() {
            return message;
        }
    }
}
