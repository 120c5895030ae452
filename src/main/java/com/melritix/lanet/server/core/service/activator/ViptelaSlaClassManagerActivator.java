/*
 * Creates the Viptela SLA class manager from the Viptela config manager, the server API poll
 * manager, Influx and its manager, the SD-WAN devices manager and the internet proxy manager, and
 * registers it under VIPTELA_SLA_CLASS_MANAGER_SID. ViptelaBfdManagerActivator lists that sid
 * among its required services and hands the registered instance to the BFD manager. This places
 * this manager between the config manager and the BFD manager in the chain of dependencies. doStop
 * closes the instance and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

public class ViptelaSlaClassManagerActivator extends AutoBundleActivator {
    private ViptelaSlaClassManager slaClassesManager;

    public ViptelaSlaClassManagerActivator() {
        super(sids(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                ServerServicesSids.INFLUX_SID,
                ServerServicesSids.INFLUX_MANAGER_SID,
                ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        Influx influx = get(ServerServicesSids.INFLUX_SID);
        InfluxManager influxManager = get(ServerServicesSids.INFLUX_MANAGER_SID);
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        SdwanDevicesManager sdwanDevicesManager = get(ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        // Positional order is poll manager, influx manager, influx, config manager, devices
        // manager, proxy manager, the same relative sequence ViptelaBfdManager uses for the
        // arguments the two share.
        slaClassesManager = new ViptelaSlaClassManager(serverApiPollManager, influxManager, influx, configManager, sdwanDevicesManager, internetProxyManager);
        register(slaClassesManager, ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        slaClassesManager.close();
        slaClassesManager = null;
    }
}
