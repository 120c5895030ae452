/*
 * Sets up license checking for the server. A SwitchingLicenseFramework is built over the legacy
 * update manager's NORMAL instance and the cloud license framework, and two management services
 * that wrap it are registered. Listeners then tie license check results to notifications and
 * advisories, one immediate check runs, and a LicenseCheckService is started that repeats the
 * check and listens to the license properties service. The properties service and the switching
 * framework are the shared state that both doStart and doStop act on.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.license.jprotection.LicenseUpgradeMode;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.LegacyLicenseManagementService;
import com.melritix.lanet.server.core.license.LegacyLicenseManagementServiceImpl;
import com.melritix.lanet.server.core.license.LicenseCheckCallable;
import com.melritix.lanet.server.core.license.LicenseCheckNotificationListener;
import com.melritix.lanet.server.core.license.LicenseCheckService;
import com.melritix.lanet.server.core.license.LicenseExpirationNotificationSevice;
import com.melritix.lanet.server.core.license.LicenseModeManagementService;
import com.melritix.lanet.server.core.license.LicenseModeManagementServiceImpl;
import com.melritix.lanet.server.core.license.ServerLicenseCheckListener;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.license.SwitchingLicenseFramework;
import com.melritix.lanet.server.core.license.jprotection.LegacyLicenseUpdateManager;
import com.melritix.lanet.server.core.license.jprotection.LegacyLicenseUpdateManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LicenseCheckServiceActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();

  public LicenseCheckServiceActivator() throws IOException {
    super(sids(ServerServicesSids.ADVISORY_MANAGER_SID,
            ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
            ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
            ServerServicesSids.SHUTDOWN_SERVICE_SID,
            ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID,
            ServerServicesSids.LICENSE_EXPIRY_SERVICE_SID),
            sids(ServerServicesSids.LICENSE_MODE_MANAGEMENT_SERVICE_SID,
                    ServerServicesSids.LEGACY_LICENSE_MANAGEMENT_SERVICE_SID));
  }

  private SwitchingLicenseFramework licensing;
  private ServerLicensePropertiesService serverLicensePropertiesService;
  private LicenseCheckListener<JProtectionStateProperty> licenseCheckListener;
  /**
   * Added to the properties service, whereas licenseCheckListener above is added to the switching
   * framework. doStop removes each one from the place it was added.
   */
  private LicenseCheckListener licenseCheckNotificationListener;
  private LegacyLicenseUpdateManager legacyLicenseUpdateManager;
  private LicenseCheckService licenseCheckService;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);
    serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
    final LicenseExpirationNotificationSevice licenseExpirationNotificationSevice = get(ServerServicesSids.LICENSE_EXPIRY_SERVICE_SID);

    legacyLicenseUpdateManager = new LegacyLicenseUpdateManagerImpl();

    final CloudLicenseFramework cloudLicenseFramework = get(ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID);

    // Both management services created below receive this same switching framework, so they act on
    // one shared licensing state.
    licensing = new SwitchingLicenseFramework(legacyLicenseUpdateManager.getInstance(LicenseUpgradeMode.NORMAL), cloudLicenseFramework, true );

    final LegacyLicenseManagementService legacyLicenseManagementService = new LegacyLicenseManagementServiceImpl(legacyLicenseUpdateManager,licensing);
    // Both management services are registered before any listener is attached and before any check
    // runs.
    register(legacyLicenseManagementService, ServerServicesSids.LEGACY_LICENSE_MANAGEMENT_SERVICE_SID);
    final LicenseModeManagementService licenseModeManagementService = new LicenseModeManagementServiceImpl(serverLicensePropertiesService,licensing);
    register(licenseModeManagementService, ServerServicesSids.LICENSE_MODE_MANAGEMENT_SERVICE_SID);

    licenseCheckNotificationListener = new LicenseCheckNotificationListener(licensing, cloudLicenseFramework);
    serverLicensePropertiesService.addLicenseCheckListener(licenseCheckNotificationListener);

    licenseCheckListener = new ServerLicenseCheckListener(advisoryManager, serverLicensePropertiesService, licenseExpirationNotificationSevice);
    ((ServerLicenseCheckListener) licenseCheckListener).setLicenseFramework(licensing);

    licensing.addLicenseCheckListener(licenseCheckListener );
    // The listener is added before this first check, which is tagged with the activator's simple
    // class name, so any result of that check can reach it.
    licensing.checkLicenseState(getClass().getSimpleName());

    final LicenseCheckCallable<JProtectionStateProperty> callable = new LicenseCheckCallable<>(getClass().getSimpleName(), licensing);
    // The callable carries the same switching framework and the activator's simple name, while the
    // service is named after its own class.
    licenseCheckService = new LicenseCheckService(LicenseCheckService.class.getSimpleName(), callable, serverLicensePropertiesService);
    // The check service is attached to the properties service before it starts, and doStop removes
    // it again before shutting it down.
    serverLicensePropertiesService.addListener(licenseCheckService);
    licenseCheckService.start();
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    // Stop order is the listeners, then the switching framework, then the legacy update manager
    // (whose NORMAL instance the switching framework wraps), then the check service.
    serverLicensePropertiesService.removeLicenseCheckListener(licenseCheckNotificationListener);
    serverLicensePropertiesService.removeListener(licenseCheckService);
    licensing.removeLicenseCheckListener(licenseCheckListener);
    licensing.shutDown();
    legacyLicenseUpdateManager.shutDown();
    licenseCheckService.shutdown();

    // Only three fields are cleared. serverLicensePropertiesService,
    // licenseCheckNotificationListener and legacyLicenseUpdateManager keep their references until
    // the next doStart overwrites them.
    licensing = null;
    licenseCheckService = null;
    licenseCheckListener = null;
  }
}
