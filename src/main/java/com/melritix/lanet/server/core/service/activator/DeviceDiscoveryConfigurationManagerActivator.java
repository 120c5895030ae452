/*
 * Creates the device discovery configuration manager from the file locations service and registers
 * it. DeviceDiscoveryActivator fetches this service and reads its configuration-error flag when it
 * starts. doStop only clears the field. The first sid list names the service read with get, and
 * the second names the one registered.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class DeviceDiscoveryConfigurationManagerActivator extends AutoBundleActivator {

  private DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager;

  public DeviceDiscoveryConfigurationManagerActivator() {
    super(
      sids(ServerServicesSids.FILE_LOCATIONS_SID),
      sids(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID)
    );
  }

  @Override
  public void doStart(final BundleContext context) throws Exception {
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

    // The manager receives the whole FileLocations object, not a single directory, so
    // DeviceDiscoveryConfigurationManagerImpl decides which locations it uses.
    deviceDiscoveryConfigurationManager = new DeviceDiscoveryConfigurationManagerImpl(fileLocations);
    register(deviceDiscoveryConfigurationManager, ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    deviceDiscoveryConfigurationManager = null;
  }
}
