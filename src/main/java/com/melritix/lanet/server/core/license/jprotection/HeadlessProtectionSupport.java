/*
 * Decides whether the licence file in the licence folder is valid and reports each freshly
 * computed outcome to the registered listeners. It also carries out the file operations: install,
 * offline activation and deactivation information, deactivation, and the per-licence notice flags.
 * Each check and each operation builds a new licence host from "license.key" through
 * createLicenseHost, so no library state is kept between calls. Only checkLicenseState fills the
 * cached result, under lock. Install, contact saving, activation and deactivation calls drop the
 * cache, so the next check reads the file again. Features, misc properties and live-UX properties
 * come from the library only for a licence that was read; otherwise defaults are used.
 */
package com.melritix.lanet.server.core.license.jprotection;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseReader;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.core.license.LiveUxLicensePropertiesImpl;
import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseActivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.UnsupportedLicenseOperationException;
import com.melritix.lanet.server.core.license.InvalidLicensePropertyException;
import com.melritix.lanet.server.core.license.LicenseFramework;
import com.melritix.lanet.server.management.license.jprotection.CustomLicenseHostPro;
import com.melritix.lanet.server.management.license.jprotection.ProtectionSupportResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The legacy (file) licence framework without a user interface: checks the "license.key" file of a
 * licence folder with the licence protection library. A licence passes only if the library reads
 * and verifies it, it is accepted, of the current licence version and not expired; otherwise the
 * result is a failure with its causes. With caching, a result is reused for up to cacheMillis.
 */
@ThreadSafe
public class HeadlessProtectionSupport implements LicenseFramework<JProtectionStateProperty> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The name under licenseFolder that every read and install here uses.
     */
    public static final String LICENSE_FILENAME = "license.key";

    /**
     * Used only for the secret storages of each licence host built by createLicenseHost.
     */
    private final File sharedDataFolder;
    /**
     * Holds license.key and the temporary install files, and is also given to each licence host
     * and to the standard state properties.
     */
    private final File licenseFolder;
    /**
     * With cacheResults false, cacheMillis has no effect. With 0, a result is reused only if the
     * wall clock has gone back since it was stored.
     */
    private final boolean cacheResults;
    private final long cacheMillis;

    /**
     * Told of every freshly read result; a result served from the cache sends no event.
     */
    private final EventDispatcher<LicenseCheckListener> listeners = EventDispatcher.makeDispatcher(LicenseCheckListener.class);

    /**
     * Guards only lastResult and lastResultTime, not the file read. Two callers that both miss the
     * cache therefore both read the file, and the later one's result is kept.
     */
    private final Object lock = new Object();
    @GuardedBy("lock")
    private LicenseCheckResult<JProtectionStateProperty> lastResult;
    @GuardedBy("lock")
    private long lastResultTime;

    /**
     * @param cacheResults whether a result is reused by checks within cacheMillis of it
     */
    public HeadlessProtectionSupport(File sharedDataFolder, File licenseFolder, boolean cacheResults, long cacheMillis) {
        ValidationUtils.checkNull(sharedDataFolder);
        ValidationUtils.checkNull(licenseFolder);
        ValidationUtils.checkNegative(cacheMillis);

        this.sharedDataFolder = sharedDataFolder;
        this.licenseFolder = licenseFolder;
        this.cacheResults = cacheResults;
        this.cacheMillis = cacheMillis;
    }

    @Override
    public LicenseFrameworkType getType() {
        return LicenseFrameworkType.LEGACY;
    }

    @Override
    public LicenseCheckResult<JProtectionStateProperty> checkLicenseState(String checkSource) {
        ValidationUtils.checkEmptyString(checkSource);

        synchronized (lock) {
            // Example: with cacheMillis 60000 and a result stored at 1000 ms, a check at 30000 ms
            // has an age of 29000 < 60000 and gets the stored result with no event. A check at
            // 61000 ms reads the file again.
            if (cacheResults && lastResult != null && System.currentTimeMillis() - lastResultTime < cacheMillis) {
                return lastResult;
            }
        }

        // Read outside the lock, so the cache lookups of other threads are not held up by the
        // read.
        LicenseCheckResult<JProtectionStateProperty> result = readLicenseState();
        synchronized (lock) {
            lastResult = result;
            lastResultTime = System.currentTimeMillis();
        }
        ((LicenseCheckListener) listeners.getDispatchingProxy()).licenseCheckEvent(new LicenseCheckEvent<>(checkSource, result));
        return result;
    }

    /**
     * Collects okWarnings, failure causes and state properties along one path. A missing file adds
     * LICENSE_MISSING, and an unread file adds LICENSE_CORRUPTED. A read file goes through
     * checkLicense and the library-derived properties. The state is decided only at the end, from
     * whether any cause was added, so every step just adds causes.
     */
    private LicenseCheckResult<JProtectionStateProperty> readLicenseState() {
        Set<LicenseStateOkWarning> okWarnings = new HashSet<>();
        Set<LicenseStateFailureCause> failureCauses = new HashSet<>();
        Map<JProtectionStateProperty, Object> stateProperties = new HashMap<>();
        LicenseFeatures features = null;
        LicenseMiscProperties miscProperties = null;
        // Stays the no-support instance unless the read licence gets through every library call in
        // the try block.
        LiveUxLicenseProperties uxProperties = LiveUxLicensePropertiesImpl.getNoSupportInstance();

        File licenseFile = new File(licenseFolder, LICENSE_FILENAME);
        if (!licenseFile.exists()) {
            failureCauses.add(LicenseStateFailureCause.LICENSE_MISSING);
        } else {
            // The callback given in createLicenseHost adds OTHER to this same failureCauses set
            // whenever the library calls it.
            CustomLicenseHostPro licenseHost = createLicenseHost(licenseFile, stateProperties, failureCauses);
            // The licence is fetched only once isLicenseRead is true; a null here is counted as
            // corruption below.
            License license = licenseHost.getLicenseReader().isLicenseRead() ? licenseHost.getLicense() : null;
            if (license == null) {
                // The protection library could not read or verify the file.
                failureCauses.add(LicenseStateFailureCause.LICENSE_CORRUPTED);
            } else {
                try {
                    // Runs before setStandardStateProperties, which takes OK or FAILURE from the
                    // causes added so far.
                    checkLicense(licenseHost, license, failureCauses, stateProperties);
                    ProtectionSupportUtils.setStandardStateProperties(failureCauses.isEmpty() ? LicenseState.OK : LicenseState.FAILURE,
                            failureCauses, stateProperties, licenseHost, license, licenseFolder);
                    // getLicenseFeatures and getLiveUxLicenseProperties both take these misc
                    // properties, so this call comes first.
                    miscProperties = ProtectionSupportUtils.getLicenseMiscProperties(licenseHost, stateProperties, failureCauses,
                            LicenseFrameworkType.LEGACY, okWarnings);
                    features = ProtectionSupportUtils.getLicenseFeatures(licenseHost, miscProperties);
                    uxProperties = ProtectionSupportUtils.getLiveUxLicenseProperties(licenseHost, miscProperties);
                } catch (InvalidLicensePropertyException e) {
                    LOGGER.warn("The license holds an invalid property: " + e.getMessage());
                    // With LICENSE_CORRUPTED added, features are set to the defaults below anyway.
                    // miscProperties keeps any value that was assigned before the throw.
                    failureCauses.add(LicenseStateFailureCause.LICENSE_CORRUPTED);
                    features = null;
                }
            }
        }

        LicenseState licenseState;
        // Example: an expired licence adds LICENSE_TIME_EXPIRED, so the state is FAILURE, any
        // okWarnings are dropped and the features become the defaults even though they were read.
        if (failureCauses.isEmpty()) {
            licenseState = LicenseState.OK;
        } else {
            licenseState = LicenseState.FAILURE;
            okWarnings.clear();
            // A failed licence grants no features: the defaults, as in CloudLicenseFramework.
            features = LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }
        // Null when the file is missing or unread, or when the misc-properties call threw.
        if (miscProperties == null) {
            miscProperties = LicenseConstants.DEFAULT_LEGACY_LICENSE_MISC_PROPERTIES;
        }
        return new LicenseCheckResult<>(licenseState, okWarnings, failureCauses, stateProperties, features, miscProperties, uxProperties);
    }

    /**
     * The checks the licence must pass: accepted, of the current licence version, found valid by
     * the protection library and not past its expiration date.
     */
    private void checkLicense(CustomLicenseHostPro licenseHost, License license, Set<LicenseStateFailureCause> failureCauses,
            Map<JProtectionStateProperty, Object> stateProperties) {
        // The headless acceptance delegate decides, and its answer is stored on the host before it
        // is read back.
        licenseHost.setLicenseAccepted(licenseHost.getLicenseAcceptanceDelegate().acceptLicense(licenseHost));
        if (!licenseHost.isLicenseAccepted()) {
            failureCauses.add(LicenseStateFailureCause.EULA_NOT_ACCEPTED);
        }
        if (!ProtectionSupportUtils.isLicenseVersionCompatible(licenseHost)) {
            stateProperties.put(JProtectionStateProperty.INVALID_STATE_NOT_VERSION_COMPATIBLE, Boolean.TRUE);
            failureCauses.add(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE);
        }
        // A null host state adds no cause; only LICENSE_STATE_INVALID adds OTHER.
        Integer hostState = licenseHost.getLicenseState(license);
        if (hostState != null && hostState == LicenseHost.LICENSE_STATE_INVALID) {
            failureCauses.add(LicenseStateFailureCause.OTHER);
        }
        // A null date means no expiry check and no REMAINING_DAYS.
        Date expirationDate = licenseHost.getLicenseExpirationDate(false);
        if (expirationDate != null) {
            // Example: a daysLeft of 0 still passes and stores REMAINING_DAYS 0, while -1 adds
            // LICENSE_TIME_EXPIRED and stores no remaining days.
            int daysLeft = ProtectionSupportUtils.getLicenseExpireDaysLeft(expirationDate, LicenseFrameworkType.LEGACY);
            if (daysLeft < 0) {
                failureCauses.add(LicenseStateFailureCause.LICENSE_TIME_EXPIRED);
            } else {
                stateProperties.put(JProtectionStateProperty.REMAINING_DAYS, daysLeft);
            }
        }
        // Merged last, so these entries overwrite any equal keys put above.
        stateProperties.putAll(ProtectionSupportUtils.checkForGeneralFailureCases(licenseHost));
    }

    /**
     * Installs licence file content as this framework's "license.key". The content must be read
     * by the protection library as a licence; anything else is refused and the installed licence
     * is left as it was. Whether the new licence is valid is decided by the next check.
     *
     * @throws NoLicenseOperationException if the content is not a licence
     */
    public void installLicense(byte[] licenseBytes) throws IOException, NoLicenseOperationException {
        // Null and zero-length content are refused before anything is written.
        if (licenseBytes == null || licenseBytes.length == 0) {
            throw new NoLicenseOperationException(LicenseOperation.INSTALL, "The license file is empty.");
        }
        // The folder may not exist yet on a first install.
        Files.createDirectories(licenseFolder.toPath());
        // The candidate is made inside the licence folder, so the move below stays on one file
        // system where an atomic replace is possible.
        Path candidate = Files.createTempFile(licenseFolder.toPath(), "license", ".tmp");
        try {
            Files.write(candidate, licenseBytes);
            // Validated with a bare LicenseReader on the temporary copy, so the installed
            // license.key is untouched when this throws.
            if (!new LicenseReader(candidate.toFile()).isLicenseRead()) {
                throw new NoLicenseOperationException(LicenseOperation.INSTALL, "The file is not a valid license.");
            }
            Path target = new File(licenseFolder, LICENSE_FILENAME).toPath();
            try {
                // With an atomic replace, a reader sees either the old or the new license.key.
                // Where the file system can't do that, a plain replace is used.
                Files.move(candidate, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(candidate, target, StandardCopyOption.REPLACE_EXISTING);
            }
            LOGGER.info("Installed license file in {}", licenseFolder);
        } finally {
            // After a successful move the candidate is gone and this does nothing; after any
            // failure it removes the temporary file. The cache is dropped in both cases.
            Files.deleteIfExists(candidate);
            clearCachedResult();
        }
    }

    /**
     * Saves the licensee's contact information, which a temporary licence needs before it is
     * accepted.
     */
    public void saveContactInformation(LicenseContactInfo licenseContactInfo) throws LicenseOperationException {
        ValidationUtils.checkNull(licenseContactInfo);
        LicenseUtils.saveLicenseContactInformation(licenseContactInfo);
        // Dropped so the next check runs acceptance again instead of serving a result from before
        // the save.
        clearCachedResult();
    }

    /**
     * The licence number and activation key to send to the vendor for offline activation; empty
     * when no licence is read.
     */
    public LicenseActivationInfo getOfflineActivationInfo(boolean skipLogging) {
        CustomLicenseHostPro licenseHost = readLicenseHost();
        // Null covers both a missing file and one the library does not read; both give the empty
        // instance.
        if (licenseHost == null) {
            if (!skipLogging) {
                LOGGER.info("No license is installed; no offline activation information.");
            }
            return LicenseActivationInfo.getEmptyInstance();
        }
        // getLicense is non-null here, as readLicenseHost checks it.
        LicenseActivationInfo info = new LicenseActivationInfo(licenseHost.getLicense().getLicenseNumber(), licenseHost.getActivationKey());
        if (!skipLogging) {
            LOGGER.info("Offline activation information: {}", info);
        }
        return info;
    }

    /**
     * The keys of the last offline deactivation of the installed licence; empty when there was
     * none.
     */
    public LicenseDeactivationReactivationInfo getOfflineDeactivationInfo(boolean skipLogging) {
        CustomLicenseHostPro licenseHost = readLicenseHost();
        LicenseDeactivationReactivationInfo info = null;
        if (licenseHost != null) {
            // Built from the host's latest activation key. A null from the utility, like a missing
            // licence, becomes the empty instance.
            info = ProtectionSupportUtils.getLicenseDeactivationReactivationInfo(licenseHost, licenseHost.getLatestActivationKey());
        }
        if (info == null) {
            info = LicenseDeactivationReactivationInfo.getEmptyInstance();
        }
        if (!skipLogging) {
            LOGGER.info("Offline deactivation information: {}", info);
        }
        return info;
    }

    /**
     * Online activation is done by the vendor's activation server through the protection library;
     * without it the licence stays unactivated.
     */
    public void activateOnline() throws LicenseOperationException {
        CustomLicenseHostPro licenseHost = readLicenseHost();
        // A missing licence is reported as NoLicenseOperationException first. Otherwise the cache
        // is dropped and LicenseOperationUnavailableException is thrown.
        if (licenseHost == null) {
            throw new NoLicenseOperationException(LicenseOperation.ONLINE_ACTIVATE, "No license is installed.");
        }
        clearCachedResult();
        throw new LicenseOperationUnavailableException(LicenseOperation.ONLINE_ACTIVATE,
                "The license activation server cannot be reached. Use offline activation instead.");
    }

    /**
     * Deactivates the installed licence on the vendor's activation server; only an activated
     * licence can be deactivated.
     */
    public void deactivateOnline() throws LicenseOperationException {
        // The same preconditions as offline deactivation run first, so an unactivated licence gets
        // UnsupportedLicenseOperationException rather than the unavailable one.
        CustomLicenseHostPro licenseHost = requireDeactivatableLicense(LicenseOperation.ONLINE_DEACTIVATE);
        clearCachedResult();
        LOGGER.warn("Online deactivation of license {} failed: the activation server cannot be reached.", licenseHost.getLicense().getLicenseNumber());
        throw new LicenseOperationUnavailableException(LicenseOperation.ONLINE_DEACTIVATE,
                "The license activation server cannot be reached. Use offline deactivation instead.");
    }

    /**
     * Deactivates the installed licence here: keeps its deactivation key (for the vendor) and
     * removes the licence file. Only an activated licence can be deactivated.
     */
    public void deactivateOffline() throws LicenseOperationException {
        CustomLicenseHostPro licenseHost = requireDeactivatableLicense(LicenseOperation.OFFLINE_DEACTIVATE);
        // The key is stored from the host already in memory, before the file is removed.
        ProtectionSupportUtils.storeDeactivationKey(licenseHost);
        ProtectionSupportUtils.deleteLicense(licenseFolder);
        // Cleared after the delete, so a result cached by a check running during the delete is
        // dropped too.
        clearCachedResult();
        LOGGER.info("License {} was deactivated offline.", licenseHost.getLicense().getLicenseNumber());
    }

    /**
     * Shared precondition of both deactivations. It throws NoLicenseOperationException when
     * readLicenseHost gives null, and UnsupportedLicenseOperationException when the host says the
     * licence cannot be deactivated.
     */
    private CustomLicenseHostPro requireDeactivatableLicense(LicenseOperation licenseOperation) throws LicenseOperationException {
        CustomLicenseHostPro licenseHost = readLicenseHost();
        if (licenseHost == null) {
            throw new NoLicenseOperationException(licenseOperation, "No license is installed.");
        }
        if (!licenseHost.canDeactivateLicense()) {
            throw new UnsupportedLicenseOperationException(licenseOperation, "The license is not activated, so it cannot be deactivated.");
        }
        return licenseHost;
    }

    /**
     * @return the licence host of the installed licence, or null if there is no licence file or the
     * library does not read it
     */
    private CustomLicenseHostPro readLicenseHost() {
        File licenseFile = new File(licenseFolder, LICENSE_FILENAME);
        if (!licenseFile.exists()) {
            return null;
        }
        // A throw-away map and set keep library callbacks from touching any check result.
        CustomLicenseHostPro licenseHost = createLicenseHost(licenseFile, new HashMap<>(), new HashSet<>());
        return licenseHost.getLicenseReader().isLicenseRead() && licenseHost.getLicense() != null ? licenseHost : null;
    }

    private void clearCachedResult() {
        // Only lastResult is reset; checkLicenseState tests it for null before looking at the
        // time, so lastResultTime need not change.
        synchronized (lock) {
            lastResult = null;
        }
    }

    /**
     * Each host gets a reader for the given file, the callback that adds OTHER to failureCauses,
     * the state property map, secret storages under sharedDataFolder and the headless acceptance
     * delegate. Callers decide whether the collections belong to a real check or are thrown away.
     */
    private CustomLicenseHostPro createLicenseHost(File licenseFile, Map<JProtectionStateProperty, Object> stateProperties,
            Set<LicenseStateFailureCause> failureCauses) {
        CustomLicenseHostPro licenseHost = new CustomLicenseHostPro(new LicenseReader(licenseFile),
                (source, license) -> failureCauses.add(LicenseStateFailureCause.OTHER), stateProperties, licenseFolder);
        ProtectionSupportUtils.initSecretStorages(licenseHost, sharedDataFolder);
        licenseHost.setLicenseAcceptanceDelegate(new HeadlessCustomLicenseAcceptanceDelegate());
        return licenseHost;
    }

    @Override
    public void addLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> licenseCheckListener) {
        ValidationUtils.checkNull(licenseCheckListener);
        listeners.addListener(licenseCheckListener);
    }

    @Override
    public void removeLicenseCheckListener(LicenseCheckListener<JProtectionStateProperty> licenseCheckListener) {
        ValidationUtils.checkNull(licenseCheckListener);
        listeners.removeListener(licenseCheckListener);
    }

    @Override
    public void shutDown() {
        // Closes the dispatcher and drops the cache; the licence file is left as it is.
        listeners.close();
        synchronized (lock) {
            lastResult = null;
        }
    }

    @Override
    public boolean hasSlmTrialLicenseNoticeBeenGiven(String licenseNumber) {
        // Each getter and setter pair passes its own notice id, so the flags of different notices
        // for one licence number are kept apart.
        return hasNoticeBeenGiven(ProtectionSupportResources.SLM_TRIAL_LICENSE_NOTICE_ID, licenseNumber);
    }

    @Override
    public void setSlmTrialLicenseNoticeGiven(String licenseNumber, boolean wasGiven) {
        setNoticeGiven(ProtectionSupportResources.SLM_TRIAL_LICENSE_NOTICE_ID, licenseNumber, wasGiven);
    }

    @Override
    public boolean hasMaintenanceExpirationNoticeBeenGiven(String licenseNumber) {
        return hasNoticeBeenGiven(ProtectionSupportResources.USER_MAINTENANCE_EXPIRATION_NOTICE_ID, licenseNumber);
    }

    @Override
    public void setMaintenanceExpirationNoticeGiven(String licenseNumber, boolean wasGiven) {
        setNoticeGiven(ProtectionSupportResources.USER_MAINTENANCE_EXPIRATION_NOTICE_ID, licenseNumber, wasGiven);
    }

    @Override
    public boolean hasSlmMaintenanceExpirationNoticeBeenGiven(String licenseNumber) {
        return hasNoticeBeenGiven(ProtectionSupportResources.SLM_MAINTENANCE_EXPIRATION_NOTICE_ID, licenseNumber);
    }

    @Override
    public void setSlmMaintenanceExpirationNoticeGiven(String licenseNumber, boolean wasGiven) {
        setNoticeGiven(ProtectionSupportResources.SLM_MAINTENANCE_EXPIRATION_NOTICE_ID, licenseNumber, wasGiven);
    }

    @Override
    public boolean hasSlmLicenseExpirationNoticeBeenGiven(String licenseNumber) {
        return hasNoticeBeenGiven(ProtectionSupportResources.SLM_LICENSE_EXPIRATION_NOTICE_ID, licenseNumber);
    }

    @Override
    public void setSlmLicenseExpirationNoticeGiven(String licenseNumber, boolean wasGiven) {
        setNoticeGiven(ProtectionSupportResources.SLM_LICENSE_EXPIRATION_NOTICE_ID, licenseNumber, wasGiven);
    }

    private boolean hasNoticeBeenGiven(String noticeId, String licenseNumber) {
        // Unlike readLicenseHost, this builds the host without checking that license.key exists or
        // was read.
        CustomLicenseHostPro licenseHost = createLicenseHost(new File(licenseFolder, LICENSE_FILENAME), new HashMap<>(), new HashSet<>());
        return ProtectionSupportUtils.hasNoticeBeenGiven(noticeId, licenseNumber, licenseHost);
    }

    private void setNoticeGiven(String noticeId, String licenseNumber, boolean wasGiven) {
        CustomLicenseHostPro licenseHost = createLicenseHost(new File(licenseFolder, LICENSE_FILENAME), new HashMap<>(), new HashSet<>());
        ProtectionSupportUtils.setNoticeGiven(noticeId, licenseNumber, wasGiven, licenseHost);
    }
}
