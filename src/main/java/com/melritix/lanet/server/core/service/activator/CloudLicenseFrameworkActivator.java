/*
 * Builds the cloud license framework and registers it, then shuts it down when the activator
 * stops. Its inputs are the shared app data directory, the internet proxy manager, the server
 * settings flag for production SLM and the MSP license device count manager. A folder migration on
 * the shared data directory runs first, so the framework is constructed only after that call
 * returns without throwing. The instance is kept in a field for doStop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.LicenseDeviceCountManager;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.File;

public class CloudLicenseFrameworkActivator extends AutoBundleActivator {

    private CloudLicenseFramework cloudLicenseFramework;

    public CloudLicenseFrameworkActivator() {
        super(
                sids(
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.INTERNET_PROXY_MANAGER_SID,
                        ServerServicesSids.SERVER_SETTINGS_SID,
                        ServerServicesSids.MSP_LICENSE_DEVICE_COUNT_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
        LicenseDeviceCountManager mspLicenseDeviceCountManager = get(ServerServicesSids.MSP_LICENSE_DEVICE_COUNT_MANAGER_SID);
        InternetProxyManager proxyConfigManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        File sharedDataDir = ((FileLocations)get(ServerServicesSids.FILE_LOCATIONS_SID)).getSharedAppDataDir();
        // This runs before the license folder name is derived and the framework is built, so both
        // see the directory as the migration left it. If it throws, doStart fails before anything
        // is registered.
        ProtectionSupportUtils.handle60To61CloudLicenseFolderMigration(sharedDataDir);
        // isUsingProductionSlm is read once and passed as a plain boolean, so this argument does
        // not follow later changes to the setting.
        cloudLicenseFramework = new CloudLicenseFramework(LicenseUtils.getCloudLicenseFolderName(sharedDataDir), proxyConfigManager, serverSettings.isUsingProductionSlm(), mspLicenseDeviceCountManager);
        register(cloudLicenseFramework, ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This relies on the field set by doStart. The field is left pointing at the shut-down
        // instance until the next doStart replaces it.
        cloudLicenseFramework.shutDown();
    }
}
