/*
 * Exposes the legacy license operations (status, apply, delete, install, activation, deactivation,
 * contact info) by wrapping each one in a Callable that invokeCallable runs. invokeCallable
 * refuses an operation unless the switching framework is in LEGACY mode. For mutating operations
 * it also holds an exclusive file lock and an in-process lock around the call, so only one manager
 * runs at a time. Read-only operations pass both bypass flags and run without either check. Most
 * mutating operations end by calling getLicenseStatus, which re-reads the managed license state
 * (and any staged one) and becomes their return value.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.io.ExclusiveFileLock;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseContactInfo;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LicenseModeCheckResult;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseActivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseDeactivationReactivationInfo;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperation;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;
import com.melritix.lanet.commons.core.license.jprotection.NoLicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.UnsupportedLicenseOperationException;
import com.melritix.lanet.server.core.license.jprotection.LegacyLicenseUpdateManager;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concurrency is handled in invokeCallable: operationLock serializes mutating operations within
 * this process and a file lock serializes them across processes; the fields are final and set once
 * in the constructor.
 */
@ThreadSafe
public class LegacyLicenseManagementServiceImpl implements LegacyLicenseManagementService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Format for failure messages, filled with a description fragment; for example, APPLY gives
     * "Unable to apply the license file."
     */
    private static final String UNABLE_TO_STRING = "Unable to %s.";

    /**
     * Guards mutating operations inside this process; invokeCallable uses tryLock, so a second
     * concurrent caller is refused at once instead of waiting.
     */
    private final Lock operationLock = new ReentrantLock();

    private final LegacyLicenseUpdateManager licenseUpdateManager;
    /**
     * Supplies the active framework type that invokeCallable compares against LEGACY.
     */
    private final SwitchingLicenseFramework switchingLicenseFramework;

    /**
     * Both collaborators are checked with ValidationUtils.checkNull before being stored for the
     * life of the instance.
     */
    public LegacyLicenseManagementServiceImpl(LegacyLicenseUpdateManager licenseUpdateManager, SwitchingLicenseFramework switchingLicenseFramework) {
        ValidationUtils.checkNull(licenseUpdateManager);
        ValidationUtils.checkNull(switchingLicenseFramework);

        this.licenseUpdateManager = licenseUpdateManager;
        this.switchingLicenseFramework = switchingLicenseFramework;
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> getLicenseStatus() throws LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.GET_LICENSE_STATUS;

        return this.invokeCallable(licenseOperation, () -> {
            List<LicenseModeCheckResult<JProtectionStateProperty>> licenseStatus = new ArrayList<>();
            boolean hasStagedLicense = this.licenseUpdateManager.hasStagedLicense();

            if (hasStagedLicense) {
                LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = this.licenseUpdateManager
                        .getInstance(LicenseUpgradeMode.NORMAL).checkLicenseState(this.getClass().getSimpleName());

                licenseStatus.add(new LicenseModeCheckResult<>(licenseCheckResult, false));
            }

            LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = this.licenseUpdateManager.getManagedInstance().
                    checkLicenseState(this.getClass().getSimpleName());

            licenseStatus.add(new LicenseModeCheckResult<>(licenseCheckResult, hasStagedLicense));

            return licenseStatus;
        }, true, true);
    }

    @Override
    public boolean hasStagedLicense() throws IOException {
        return this.licenseUpdateManager.hasStagedLicense();
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> applyStagedLicense()
            throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.APPLY;

        return this.invokeCallable(licenseOperation, () -> {
            if (this.licenseUpdateManager.hasStagedLicense()) {
                if (this.licenseUpdateManager.applyLicense()) {
                    return this.getLicenseStatus();
                } else {
                    String message = String.format(UNABLE_TO_STRING, getLicenseOperationDescriptionFragment(licenseOperation));

                    LOGGER.error(message);

                    throw new LicenseOperationException(licenseOperation, message);
                }
            } else {
                throw new UnsupportedLicenseOperationException(licenseOperation, "There is no staged license to apply.");
            }
        }, false, false);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> deleteLicense()
            throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.DELETE;

        return this.invokeCallable(licenseOperation, () -> {
            File licenseFolder = this.licenseUpdateManager.hasStagedLicense() ?
                    ProtectionSupportUtils.getUpgradeLicenseFolderName(FileManagement.getSharedAppDataDir()) :
                    ProtectionSupportUtils.getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir());

            File licenseFile = new File(licenseFolder, "license.key");

            if (licenseFile.exists()) {
                LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = this.licenseUpdateManager.getManagedInstance().
                        checkLicenseState(this.getClass().getSimpleName());

                if (licenseCheckResult.getStateProperties().containsKey(JProtectionStateProperty.CAN_DEACTIVATE)) {
                    throw new UnsupportedLicenseOperationException(licenseOperation,
                            "The license must be deactivated before it can be deleted.");
                }

                if (licenseFile.delete()) {
                    return this.getLicenseStatus();
                } else {
                    String message = String.format(UNABLE_TO_STRING, getLicenseOperationDescriptionFragment(licenseOperation));

                    LOGGER.error(message);

                    throw new LicenseOperationException(licenseOperation, message);
                }
            } else {
                throw new NoLicenseOperationException(licenseOperation, "There is no license to delete.");
            }
        }, false, false);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> installLicense(final byte[] licenseFileBytes)
            throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.INSTALL;

        return this.invokeCallable(licenseOperation, () -> this.installLicenseFile(licenseOperation, licenseFileBytes), false, false);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> installBundledLicense()
            throws UnsupportedLicenseOperationException, LicenseOperationUnavailableException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.INSTALL_BUNDLED_TRIAL;

        return this.invokeCallable(licenseOperation, () -> {
            try {
                ProtectionSupportUtils.installBundledLicense(FileManagement.getSharedAppDataDir(), FileManagement.getAppResourceDir());

                return this.getLicenseStatus();
            } catch (IllegalStateException e) {
                String message = e.getMessage();

                LOGGER.error(message);

                throw new UnsupportedLicenseOperationException(licenseOperation, "A license is already installed.");
            }
        }, false, false);
    }

    @Override
    public LicenseContactInfo.ValidationIssues saveLicenseContactInfo(LicenseContactInfo licenseContactInfo)
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.SAVE_CONTACT_INFO;

        return this.invokeCallable(licenseOperation, () -> {
            LicenseContactInfo.ValidationIssues validationIssues = LicenseContactInfo.validate(licenseContactInfo);

            if (!validationIssues.hasValidationIssues()) {
                this.licenseUpdateManager.getManagedInstance().saveContactInformation(licenseContactInfo);

                this.getLicenseStatus();
            }

            return validationIssues;
        }, false, false);
    }

    @Override
    public LicenseActivationInfo getOfflineActivationInfo(boolean skipLogging)
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.GET_OFFLINE_ACTIVATION_INFO;

        return this.invokeCallable(licenseOperation, () -> this.licenseUpdateManager.getManagedInstance().getOfflineActivationInfo(skipLogging), true, true);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> offlineActivate(final byte[] licenseFileBytes)
            throws NoLicenseOperationException, LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.OFFLINE_ACTIVATE;

        return this.invokeCallable(licenseOperation, () -> this.installLicenseFile(licenseOperation, licenseFileBytes), false, false);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> onlineActivate()
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.ONLINE_ACTIVATE;

        return this.invokeCallable(licenseOperation, () -> {
            this.licenseUpdateManager.getManagedInstance().activateOnline();

            return this.getLicenseStatus();
        }, false, false);
    }

    @Override
    public LicenseDeactivationReactivationInfo getOfflineDeactivationInfo(boolean skipLogging)
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.GET_OFFLINE_DEACTIVATION_INFO;

        return this.invokeCallable(licenseOperation, () -> this.licenseUpdateManager.getManagedInstance().getOfflineDeactivationInfo(skipLogging), true, true);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> offlineDeactivate()
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.OFFLINE_DEACTIVATE;

        return this.invokeCallable(licenseOperation, () -> {
            this.licenseUpdateManager.getManagedInstance().deactivateOffline();

            return this.getLicenseStatus();
        }, false, false);
    }

    @Override
    public List<LicenseModeCheckResult<JProtectionStateProperty>> onlineDeactivate()
            throws LicenseOperationUnavailableException, UnsupportedLicenseOperationException, LicenseOperationException {
        LicenseOperation licenseOperation = LicenseOperation.ONLINE_DEACTIVATE;

        return this.invokeCallable(licenseOperation, () -> {
            this.licenseUpdateManager.getManagedInstance().deactivateOnline();

            return this.getLicenseStatus();
        }, false, false);
    }

    /**
     * Null or zero-length bytes are rejected with a LicenseOperationException whose cause is an
     * IllegalArgumentException. Otherwise an installed license that still carries CAN_DEACTIVATE
     * blocks the install. If it passes, the bytes go to the UPGRADE-mode instance,
     * checkLicenseUpgradeState runs and the refreshed status is returned. Both callers reach it
     * through invokeCallable with the locks held.
     */
    private List<LicenseModeCheckResult<JProtectionStateProperty>> installLicenseFile(LicenseOperation licenseOperation, final byte[] licenseFileBytes)
            throws LicenseOperationException, IOException {
        if ((licenseFileBytes != null) && (licenseFileBytes.length > 0)) {
            LicenseCheckResult<JProtectionStateProperty> result = this.licenseUpdateManager.getManagedInstance()
                    .checkLicenseState(this.getClass().getSimpleName());

            if (result.getStateProperties().containsKey(JProtectionStateProperty.CAN_DEACTIVATE)) {
                throw new UnsupportedLicenseOperationException(licenseOperation,
                        "The existing license must be deactivated before this operation can be performed.");
            }

            this.licenseUpdateManager.getInstance(LicenseUpgradeMode.UPGRADE).installLicense(licenseFileBytes);

            // Runs between the install and the status read, so that read follows whatever this
            // check changes.
            this.licenseUpdateManager.checkLicenseUpgradeState();

            return this.getLicenseStatus();
        } else {
            String message = "The license file is empty.";

            throw new LicenseOperationException(licenseOperation, message, new IllegalArgumentException(message));
        }
    }

    /**
     * bypassLegacyLicenseModeCheck skips the LEGACY mode test and bypassLockCheck runs the
     * callable with no locks. A LicenseOperationException from the callable passes through
     * unchanged; other exceptions are logged and wrapped with the operation's description.
     */
    private <T> T invokeCallable(LicenseOperation licenseOperation, Callable<T> callable, boolean bypassLockCheck, boolean bypassLegacyLicenseModeCheck)
            throws LicenseOperationException {
        // Checked before any lock is taken, so a wrong mode fails at once without creating the
        // lock file.
        if ((this.switchingLicenseFramework.getType() != LicenseFrameworkType.LEGACY) && !bypassLegacyLicenseModeCheck) {
            throw new UnsupportedLicenseOperationException(licenseOperation,
                    String.format("The %s license mode is not currently selected.", LicenseFrameworkType.LEGACY.getApiString()));
        }

        // Unlocked path, used by the read-only operations and by the nested getLicenseStatus
        // calls.
        if (bypassLockCheck) {
            try {
                return callable.call();
            } catch (LicenseOperationException e) {
                throw e;
            } catch (Exception e) {
                String message = String.format(UNABLE_TO_STRING, getLicenseOperationDescriptionFragment(licenseOperation));

                LOGGER.error(message, e);

                throw new LicenseOperationException(licenseOperation, message, e);
            }
        }

        // The lock file lives in the installed-license folder under the shared app data directory,
        // so every process using that directory contends for the same file.
        File lockFile = new File(ProtectionSupportUtils.getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir()),
                "licenseLock");

        try {
            // Created inside the outer try: a failure here, or in releasing it in the finally
            // below, is reported as LicenseOperationUnavailableException rather than as a generic
            // operation failure.
            ExclusiveFileLock licenseManagementLock = new ExclusiveFileLock(lockFile);

            try {
                // The file lock is taken first, then the in-process lock. If another thread here
                // holds operationLock the request is refused, and the finally below still releases
                // the file lock.
                if (this.operationLock.tryLock()) {
                    try {
                        return callable.call();
                    } finally {
                        this.operationLock.unlock();
                    }
                } else {
                    String message = "Unable to fulfill request. Only one user can manage licenses at a time.";

                    LOGGER.warn(message);

                    throw new LicenseOperationUnavailableException(licenseOperation, message);
                }
            } catch (LicenseOperationException e) {
                throw e;
            } catch (Exception e) {
                String message = String.format(UNABLE_TO_STRING, getLicenseOperationDescriptionFragment(licenseOperation));

                LOGGER.error(message, e);

                throw new LicenseOperationException(licenseOperation, message, e);
            } finally {
                // Runs on every exit from the inner block, whether the call succeeded, failed or
                // was refused.
                licenseManagementLock.release();

                //noinspection ResultOfMethodCallIgnored
                lockFile.delete();    //Only serves to clean up the lock file on a best effort basis
            }
        } catch (LicenseOperationException e) {
            throw e;
        } catch (Exception e) {
            // Reached only for exceptions thrown outside the inner try, such as creating or
            // releasing the file lock.
            String message = "Unable to fulfill request. Make sure the Management Console is not running.";

            LOGGER.error(message, e);

            throw new LicenseOperationUnavailableException(licenseOperation, message, e);
        }
    }

    /**
     * Maps each operation to the phrase used in UNABLE_TO_STRING messages; every operation this
     * class passes has a case, and any other value throws IllegalArgumentException.
     */
    private static String getLicenseOperationDescriptionFragment(LicenseOperation licenseOperation) {
        switch (licenseOperation) {
            case GET_LICENSE_STATUS:
                return "get the traditional license status";

            case GET_OFFLINE_ACTIVATION_INFO:
                return "get the traditional license offline activation information";

            case GET_OFFLINE_DEACTIVATION_INFO:
                return "get the traditional license offline deactivation information";

            case INSTALL:
                return "install the traditional license";

            case INSTALL_BUNDLED_TRIAL:
                return "install the bundled traditional trial license";

            case APPLY:
                return "apply the license file";

            case DELETE:
                return "delete the staged license file";

            case ONLINE_ACTIVATE:
                return "online activate the traditional license";

            case OFFLINE_ACTIVATE:
                return "offline activate the traditional license";

            case ONLINE_DEACTIVATE:
                return "online deactivate the traditional license";

            case OFFLINE_DEACTIVATE:
                return "offline deactivate the traditional license";

            case SWITCH_MODE:
                return "switch license modes";

            case GET_CONTACT_INFO:
                return "get the license contact information";

            case SAVE_CONTACT_INFO:
                return "save the license contact information";

            default:
                throw new IllegalArgumentException(
                        String.format("%s is not a currently supported license operation.", licenseOperation.name()));
        }
    }
}
