/*
 * Connects the device discovery configuration manager to the advisory forwarder through a
 * DeviceDiscoveryAdvisoryForwarder. doStart fetches both services and builds the forwarder from
 * them. The forwarder is only kept in a field, and nothing is registered, matching the empty
 * second list.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryAdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ServerDiscConfAdvisoryFwdActivator extends AutoBundleActivator {

    private DeviceDiscoveryAdvisoryForwarder deviceDiscoveryAdvisoryForwarder;

    public ServerDiscConfAdvisoryFwdActivator() {
        // Two required services; the empty second sids() list means this activator provides none.
        super(sids(
                ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID,
                ServerServicesSids.ADVISORY_FORWARDER_SID),
                sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager = get(ServerServicesSids.DEVICE_DISCOVERY_CONFIGURATION_MANAGER_SID);
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);

        // No method is called on the object after construction; only the field holds it.
        deviceDiscoveryAdvisoryForwarder = new DeviceDiscoveryAdvisoryForwarder(deviceDiscoveryConfigurationManager, advisoryForwarder);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Stop drops the reference only; no shutdown call is made on the forwarder.
        deviceDiscoveryAdvisoryForwarder = null;
    }
}
