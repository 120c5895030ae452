/*
 * Wires the Viptela BFD manager from nine services: the Viptela config and SLA class managers, the
 * server API poll manager, Influx and its manager, the WAN service, the SD-WAN devices manager,
 * user defined entity properties and the internet proxy manager. Each is fetched with get by the
 * same sid listed in the constructor, and the result is registered under VIPTELA_BFD_MANAGER_SID.
 * Its VIPTELA_SLA_CLASS_MANAGER_SID input is the manager published by
 * ViptelaSlaClassManagerActivator, which itself takes the config manager published by
 * ViptelaConfigManagerActivator. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

public class ViptelaBfdManagerActivator extends AutoBundleActivator {
    /**
     * Holds the instance from doStart so doStop can close the same object.
     */
    private ViptelaBfdManager viptelaBfdManager;

    public ViptelaBfdManagerActivator() {
        super(sids(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID,
                ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                ServerServicesSids.INFLUX_SID,
                ServerServicesSids.INFLUX_MANAGER_SID,
                ServerServicesSids.WAN_SERVICE_SID,
                ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID,
                ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_BFD_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        Influx influx = get(ServerServicesSids.INFLUX_SID);
        InfluxManager influxManager = get(ServerServicesSids.INFLUX_MANAGER_SID);
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        ViptelaSlaClassManager slaClassManager = get(ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
        SdwanDevicesManager sdwanDevicesManager = get(ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        // Arguments follow the ViptelaBfdManager constructor's order, not the fetch order above:
        // poll manager first, and influx manager ahead of influx.
        viptelaBfdManager = new ViptelaBfdManager(serverApiPollManager, influxManager, influx, configManager, slaClassManager, wanService, sdwanDevicesManager, userDefinedEntityProperties, internetProxyManager);
        register(viptelaBfdManager, ServerServicesSids.VIPTELA_BFD_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        viptelaBfdManager.close();
        viptelaBfdManager = null;
    }
}
