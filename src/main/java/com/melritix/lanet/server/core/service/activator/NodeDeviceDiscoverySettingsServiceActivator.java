/*
 * Sets up the node's device discovery settings service from files under device-discovery-config in
 * the app data directory. These are default and user config files, an interface type lookup file,
 * and every file in the vendor subtree, whose text is read at start. After registering the
 * service, it wraps the service in an InvocationActor and starts an
 * AggRxDeviceDiscoveryServiceActor service that is given that invoker. doStop closes the service
 * but stops neither actor.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.settings.AggRxDeviceDiscoveryServiceActor;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsServiceImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryVendorSettingsObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NodeDeviceDiscoverySettingsServiceActivator extends AutoBundleActivator {

    private NodeDeviceDiscoverySettingsServiceImpl service;

    public NodeDeviceDiscoverySettingsServiceActivator() {
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.FILE_LOCATIONS_SID, NodeServicesSids.ADVISORY_FORWARDER_SID),
              sids(NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        final AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

        // Root of the discovery files; the config and static subdirectories and the files in them
        // are resolved from here.
        final File netFerretRootResourcePath = new File(fileLocations.getAppDataDir(), "device-discovery-config");
        final File configPath = new File(netFerretRootResourcePath,"config");
        final File staticDirectoryPath = new File(netFerretRootResourcePath,"static");
        final File defaultConfigFile = new File(configPath,"defaults.cfg");
        final File userConfigFile = new File(configPath,"userConfig.cfg");
        final File interfaceLookupFile = new File(staticDirectoryPath,"ianaiftypes");

        // read the contents of every vendor settings file
        final List<File> vendorFilesList = FileUtils.getFilesRecursively(new File(fileLocations.getAppDataDir(),"device-discovery-config" + File.separator + "vendor") );
        final List<DeviceDiscoveryVendorSettingsObject> vendorObject = new ArrayList<>();
        for (File vendor: vendorFilesList) {
            // new String(bytes) decodes with the platform default charset; a read failure throws
            // out of doStart before the service exists.
            vendorObject.add(new DeviceDiscoveryVendorSettingsObject(new String(Files.readAllBytes(Paths.get(vendor.getAbsolutePath()))), vendor.getName()));
        }

        // The same vendor directory that was just read, passed to the service as its destination
        // directory.
        final File destVendorDir = new File(fileLocations.getAppDataDir(),"device-discovery-config" + File.separator + "vendor");

        service = new NodeDeviceDiscoverySettingsServiceImpl(fileLocations, defaultConfigFile, userConfigFile, interfaceLookupFile, destVendorDir, vendorObject, advisoryForwarder);

        // Registered before the actors start, so the service is reachable by sid even before the
        // actor route exists.
        register(service, NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The InvocationActor wraps the service; its reference is the only link the service actor
        // gets to it.
        final ActorRef invoker = nodeActorSystem.startActor(
            InvocationActor.props(service),
            "InvocationActor.NodeDeviceDiscoverySettingsServiceImpl"
        );

        Props props = AggRxDeviceDiscoveryServiceActor.props(invoker);
        // Started under a fixed actor id, with props built around the invoker.
        nodeActorSystem.startService(NodeActorIds.NODE_DEVICE_DISCOVERY_SETTINGS_AID, props);

    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the service is closed; the two actors started in doStart keep running as far as
        // this code goes.
        service.close();
        service = null;
    }
}
