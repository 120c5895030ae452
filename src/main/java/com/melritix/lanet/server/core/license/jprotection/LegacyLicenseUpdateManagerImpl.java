package com.melritix.lanet.server.core.license.jprotection;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;

import java.io.IOException;
import java.util.Map;

/**
 * Holds one HeadlessProtectionSupport per upgrade mode and picks between them from the current
 * staged-license state.
 */
public class LegacyLicenseUpdateManagerImpl implements LegacyLicenseUpdateManager {

    private final Map<LicenseUpgradeMode, HeadlessProtectionSupport> legacyLicensingMap;

    public LegacyLicenseUpdateManagerImpl() throws IOException {

        // Both instances use the same shared app data dir and the same remaining arguments; they
        // differ only in license folder.
        this(new HeadlessProtectionSupport(FileManagement.getSharedAppDataDir(),
                                           ProtectionSupportUtils
                                               .getInstalledLicenseFolderName(FileManagement.getSharedAppDataDir()),
                                           true,
                                           3000L),
             new HeadlessProtectionSupport(FileManagement.getSharedAppDataDir(),
                                           ProtectionSupportUtils
                                               .getUpgradeLicenseFolderName(FileManagement.getSharedAppDataDir()),
                                           true,
                                           3000L));
    }

    public LegacyLicenseUpdateManagerImpl(HeadlessProtectionSupport normalLicensing,
                                          HeadlessProtectionSupport upgradeLicensing) throws IOException
    {
        // Both instances are required; a null argument fails construction.
        ValidationUtils.checkNull(normalLicensing);
        ValidationUtils.checkNull(upgradeLicensing);

        ImmutableMapBuilder<LicenseUpgradeMode, HeadlessProtectionSupport> legacyLicensingMapBuilder = new ImmutableMapBuilder<>();
        legacyLicensingMapBuilder.put(LicenseUpgradeMode.NORMAL, normalLicensing);
        legacyLicensingMapBuilder.put(LicenseUpgradeMode.UPGRADE, upgradeLicensing);

        // The frozen map holds exactly NORMAL and UPGRADE, so getInstance returns null for any
        // other mode.
        this.legacyLicensingMap = legacyLicensingMapBuilder.freeze();
    }

    /**
     * Retrieves the instance of {@link HeadlessProtectionSupport} associated with a given upgrade mode
     */
    @Override
    public HeadlessProtectionSupport getInstance(LicenseUpgradeMode licenseUpgradeMode) {
        ValidationUtils.checkNull(licenseUpgradeMode);
        return legacyLicensingMap.get(licenseUpgradeMode);
    }

    /**
     * Gets the mode that the system is running in with respect to a staged license.
     *
     * @return the mode the system is running in with respect with staged licenses
     */
    @Override
    public LicenseUpgradeMode checkLicenseUpgradeState() {
        // The state is evaluated again on every call and nothing is cached, so consecutive calls
        // can return different modes.
        return ProtectionSupportUtils.checkLicenseUpgradeState(this.getClass().getSimpleName(),
                                        FileManagement.getSharedAppDataDir(),
                                        true,
                                        getInstance(LicenseUpgradeMode.NORMAL),
                                        getInstance(LicenseUpgradeMode.UPGRADE));
    }

    /**
     * Retrieves the managed instance of {@link HeadlessProtectionSupport}
     */
    @Override
    public HeadlessProtectionSupport getManagedInstance() throws IOException {
        // Returns the UPGRADE instance while a staged license is detected, otherwise the NORMAL
        // one.
        return getInstance(checkLicenseUpgradeState());
    }

    /**
     * Returns true if a staged license exists
     */
    @Override
    public boolean hasStagedLicense() throws IOException {
        return (checkLicenseUpgradeState() == LicenseUpgradeMode.UPGRADE);
    }

    /**
     * Applies the staged license by reconciling it with the installed one.
     *
     * @return if the reconcilliation succeeds, then it returns true,  otherwise false
     */
    @Override
    public boolean applyLicense() {
        // Reconciliation works on the shared app data dir only; the instances held in the map are
        // not touched here.
        return ProtectionSupportUtils.reconcileUpgradedLicense(FileManagement.getSharedAppDataDir());
    }

    @Override
    public void shutDown() {
        // Both the NORMAL and UPGRADE instances are shut down, whichever one is currently managed.
        legacyLicensingMap.values().stream().forEach(headlessProtectionSupport -> headlessProtectionSupport.shutDown());
    }
}
