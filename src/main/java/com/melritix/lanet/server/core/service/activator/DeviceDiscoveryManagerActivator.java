/*
 * Builds the device discovery manager from eleven services taken from the registry and publishes
 * it under DEVICE_DISCOVERY_MANAGER_SID. The constructor's first identifier list holds exactly the
 * eleven identifiers doStart reads with get. Its second list holds the one identifier doStart
 * registers. doStart gathers the dependencies, passes them to the DeviceDiscoveryManager
 * constructor and registers the result. doStop closes that same instance and drops the reference,
 * so the field is the only state the two methods share.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.discovery.AutoSemanticEngine;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.viptela.ViptelaDiscoveryManager;

public class DeviceDiscoveryManagerActivator extends AutoBundleActivator {

    /**
     * Held so that doStop can close the exact object doStart created. It is null before start and
     * after stop.
     */
    private DeviceDiscoveryManager deviceDiscoveryManager;

    public DeviceDiscoveryManagerActivator() {
        // The first list matches the eleven get calls in doStart one for one. Its order has
        // nothing to do with the argument order of the DeviceDiscoveryManager constructor.
        super(
                sids(
                        ServerServicesSids.DISCOVERY_MANAGER_SID,
                        ServerServicesSids.APIC_EM_MANAGER_SID,
                        ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID,
                        ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID,
                        ServerServicesSids.ADVISORY_FORWARDER_SID,
                        ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.GROUP_SERVICE_SID
                ),
                sids(ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        DiscoveryManager discoveryManager = get(ServerServicesSids.DISCOVERY_MANAGER_SID);
        ApicEmManagerImpl apicEmManagerImpl = get(ServerServicesSids.APIC_EM_MANAGER_SID);
        ViptelaDiscoveryManager viptelaManager = get(ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID);
        AutoSemanticEngine autoSemanticEngine = get(ServerServicesSids.AUTO_SEMANTIC_ENGINE_SID);
        // This activator reads the CONFIG_MANAGER_SID service as ReplicateSdfConfigManager.
        // DeviceInfoUpdaterActivator and DeviceNodeMapActivator read the same identifier as
        // SdfConfigManager.
        ReplicateSdfConfigManager replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        HierarchyMonitorModel hierarchyMonitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager = get(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);
        IpAddressNameResolver ipAddressNameResolver = get(ServerServicesSids.IP_ADDRESS_NAME_RESOLVER_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        ServerGroupService groupService = get(ServerServicesSids.GROUP_SERVICE_SID);
        // Arguments are positional and do not follow the identifier list. The config manager comes
        // second and the hierarchy model third, both ahead of apicEmManagerImpl and
        // viptelaManager. A new dependency must therefore be placed by the constructor's
        // signature, not by its position in the list.
        deviceDiscoveryManager = new DeviceDiscoveryManager(
                discoveryManager,
                replicateSdfConfigManager,
                hierarchyMonitorModel,
                apicEmManagerImpl,
                viptelaManager,
                autoSemanticEngine,
                deviceDiscoveryConfigurationManager,
                advisoryForwarder,
                ipAddressNameResolver,
                userDefinedEntityProperties,
                groupService);

        // Registration comes last, so the identifier is published only once construction has
        // returned a manager.
        register(deviceDiscoveryManager, ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the field is cleared, because the field is this activator's only
        // reference to the manager.
        deviceDiscoveryManager.close();
        deviceDiscoveryManager = null;
    }
}
