/*
 * Wraps a CustomOidPollingConfigurationManager, which is loaded at construction, and saves every
 * new configuration right after setting it. Each public read or write first acquires the
 * ShutdownSynchronizer and releases it in finally, and shutdown waits on that synchronizer before
 * closing the wrapped manager. Per-device views are built by filtering the configuration's OID
 * entries with isValidAssociatedOid, which consults SdfConfigManager device info.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//IllegalStateException errors are thrown without being logged.
public class NodeCustomOidPollingConfigurationManagerImpl implements NodeCustomOidPollingConfigurationManager {

  private final static Logger LOGGER = LogManager.getLogger();

  private final static String ERROR_MANAGER_CLOSED = "Node Custom OID Polling Configuration Manager is shutdown";

  private final CustomOidPollingConfigurationManager manager;
  private final SdfConfigManager sdfConfigManager;

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

  public NodeCustomOidPollingConfigurationManagerImpl(CustomOidPollingConfigurationManager manager, SdfConfigManager sdfConfigManager) {
    ValidationUtils.checkNull(manager);
    ValidationUtils.checkNull(sdfConfigManager);
    this.manager = manager;
    this.sdfConfigManager = sdfConfigManager;
    // Loading happens here, before any getter can run.
    this.manager.load();
  }

  @Override
  public void setConfiguration(CustomOidPollingConfiguration configuration) {
    if(! shutdownSynchronizer.acquire()){
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }

    try {
      manager.setConfiguration(configuration);
      // Every set is followed by save inside the same acquired section.
      manager.save();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public CustomOidPollingConfiguration getConfiguration() {
    if(! shutdownSynchronizer.acquire()){
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }
    try {
      return manager.getConfiguration();
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public CustomOidPollingConfiguration getAssociatedConfiguration(DeviceSerial deviceSerial) {
    if(! shutdownSynchronizer.acquire()){
      throw new IllegalStateException(ERROR_MANAGER_CLOSED);
    }
    try {
      final CustomOidPollingConfiguration configuration = manager.getConfiguration();
      // No configuration gives null, not an empty configuration.
      if (configuration == null) return null;
      // A RuntimeException from isValidAssociatedOid leaves through finally, so the synchronizer
      // is still released.
      final List<SingleOidConfiguration> associatedAndValidOidConfigs = configuration.getOidConfigurationList().stream()
              .filter(singleOidConfiguration -> isValidAssociatedOid(deviceSerial, singleOidConfiguration))
              .collect(Collectors.toList());
      return new CustomOidPollingConfiguration(associatedAndValidOidConfigs);
    } finally {
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void shutdown() {
    // The wrapped manager is shut down only when shutdownSynchronizer.shutdown() returns true, and
    // only after waitForShutdown returns.
    if(shutdownSynchronizer.shutdown()) {
      shutdownSynchronizer.waitForShutdown();
      manager.shutdown();
    }
  }

  @Override
  public boolean isValidAssociatedOid(DeviceSerial deviceSerial, SingleOidConfiguration singleOidConfiguration) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(singleOidConfiguration);
    OidAssociation oidAssociation = singleOidConfiguration.getOidAssociation();
    switch (oidAssociation.getType()){
      case ALL_DEVICES:
        // The oid applies to every device known on this node.
        return sdfConfigManager.getDeviceInfo(deviceSerial) != null;
      case SPECIFIC_DEVICES:
        // A SPECIFIC_DEVICES type paired with another class is reported as a RuntimeException
        // rather than a ClassCastException.
        if (! SpecificDevicesOidAssociation.class.isInstance(oidAssociation)) {
          throw new RuntimeException("Problem casting to SpecificDevicesOidAssociation from " + oidAssociation.getClass().getSimpleName());
        }
        SpecificDevicesOidAssociation specificDevicesOidAssociation = SpecificDevicesOidAssociation.class.cast(oidAssociation);
        // The device must be associated with this oid and be known on this node.
        return specificDevicesOidAssociation.getDeviceSerials().contains(deviceSerial) && sdfConfigManager.getDeviceInfo(deviceSerial) != null;
      default:
        throw new RuntimeException("Unsupported OidAssociationType for checking associations: " + oidAssociation.getType());
    }
  }
}
