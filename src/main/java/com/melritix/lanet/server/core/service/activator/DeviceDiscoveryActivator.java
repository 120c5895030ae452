/*
 * Reads the device discovery configuration text from the app data directory, packages it into a
 * settings service, registers the service and starts an actor that serves it. doStart builds paths
 * under device-discovery-config and reads the default config, the user config, the interface
 * lookup table and the vendor files into strings. It adds the configuration-error flag from the
 * configuration manager, then registers the service and starts the actor, in that order. Nothing
 * is kept in fields, so doStop is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.settings.AggTxDeviceDiscoveryServiceActor;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsServiceImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDiscoveryActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();

  public DeviceDiscoveryActivator() {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
            NodeServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID),
        sids(ServerServicesSids.DEVICE_DISCOVERY_SETTINGS_SID)
    );
  }

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);

    // For example, with app data directory /data these are /data/device-discovery-config/config
    // and /data/device-discovery-config/static. The three files below then resolve to
    // config/defaults.cfg, config/userConfig.cfg and static/ianaiftypes.
    final File configPath = new File(new File(fileLocations.getAppDataDir(),
      "device-discovery-config"), "config");
    final File staticDirectoryPath = new File(new File(fileLocations.getAppDataDir(),
      "device-discovery-config"), "static");

    final File defaultConfigFile = new File(configPath, "defaults.cfg");
    final File userConfigFile = new File(configPath, "userConfig.cfg");
    final File defaultInterfaceLookupFile = new File(staticDirectoryPath, "ianaiftypes");


    LOGGER.info("DeviceDiscoveryActivator - Reading default NetFerret configSettings from " + defaultConfigFile.getAbsolutePath());
    // A missing file leaves its setting as an empty string instead of failing the start, but a
    // file that exists and cannot be read makes readAllBytes throw out of doStart.
    String defaultConfigSettings = "";
    if (defaultConfigFile.exists()) {
      // new String(byte[]) decodes with the platform default charset, so how non-ASCII content is
      // read depends on the JVM's default encoding.
      defaultConfigSettings = new String(Files.readAllBytes(Paths.get(defaultConfigFile.getAbsolutePath())));
    }

    LOGGER.info("DeviceDiscoveryActivator - Reading NetFerret user configSettings from " + userConfigFile.getAbsolutePath());
    String userConfigSettings = "";
    if (userConfigFile.exists()) {
      userConfigSettings = new String(Files.readAllBytes(Paths.get(userConfigFile.getAbsolutePath())));
    }

    LOGGER.info("DeviceDiscoveryActivator - Reading default NetFerret interface lookup settings from " + defaultInterfaceLookupFile.getAbsolutePath());
    String interfaceLookupSettings = "";
    if (defaultInterfaceLookupFile.exists()) {
      interfaceLookupSettings = new String(Files.readAllBytes(Paths.get(defaultInterfaceLookupFile.getAbsolutePath())));
    }

    // Each file in the returned list is read whole into memory and paired with its bare file name,
    // so the subdirectory it came from is not kept.
    List<File> vendorFilesList = FileUtils.getFilesRecursively(new File(fileLocations.getAppDataDir(), "device-discovery-config" + File.separator + "vendor"));
    List<DeviceDiscoveryVendorSettingsObject> vendorObject = new ArrayList<>();

    for (File vendor : vendorFilesList) {
      vendorObject.add(
        new DeviceDiscoveryVendorSettingsObject(
          new String(Files.readAllBytes(Paths.get(vendor.getAbsolutePath()))),vendor.getName()));
    }

    final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager = get(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
    // hasConfigurationError is called once here and its result is passed in, and the vendor list
    // is turned into an immutable copy before it is handed over.
    final DeviceDiscoverySettingsService service =  new DeviceDiscoverySettingsServiceImpl(defaultConfigSettings, userConfigSettings, interfaceLookupSettings, CollectionUtils.toImmutableList(vendorObject), deviceDiscoveryConfigurationManager.hasConfigurationError());
    // The service is registered before the actor starts, and the actor gets this same service
    // instance together with the helper and the node-side settings actor id.
    register(service, ServerServicesSids.DEVICE_DISCOVERY_SETTINGS_SID);

    final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    Props props = AggTxDeviceDiscoveryServiceActor.props(
            aggTxHelper,
            NodeActorIds.NODE_DEVICE_DISCOVERY_SETTINGS_AID,
            service);
    serverActorSystem.startService(ServerActorIds.DEVICE_DISCOVERY_AID, props);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {

  }
}
