/*
 * Gathers seven services, builds the cloud on-ramp manager from them and registers it. The
 * services are the Viptela config manager, the server API poll manager, the Influx client and its
 * manager, user-defined entity properties, the SD-WAN device manager and the internet proxy
 * manager. The instance is held in a field so doStop can call shutdown on it and then drop the
 * reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.CloudOnrampManager;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;

public class CloudOnrampManagerActivator extends AutoBundleActivator {

    private CloudOnrampManager cloudOnrampManager;

    public CloudOnrampManagerActivator() {
        super(
                sids(
                    ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                    ServerServicesSids.SERVER_API_POLL_MANAGER_SID,
                    ServerServicesSids.INFLUX_SID,
                    ServerServicesSids.INFLUX_MANAGER_SID,
                    ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                    ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID,
                    ServerServicesSids.INTERNET_PROXY_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.CLOUD_ON_RAMP_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager viptelaConfigManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        ServerApiPollManager serverApiPollManager = get(ServerServicesSids.SERVER_API_POLL_MANAGER_SID);
        Influx influx = get(ServerServicesSids.INFLUX_SID);
        InfluxManager influxManager = get(ServerServicesSids.INFLUX_MANAGER_SID);
        UserDefinedEntityProperties uDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        SdwanDevicesManager sdwanDevicesManager = get(ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);

        // The argument order differs from the fetch order above: the poll manager comes before the
        // config manager.
        cloudOnrampManager = new CloudOnrampManager(serverApiPollManager, viptelaConfigManager, influx, influxManager, uDefinedEntityProperties, sdwanDevicesManager, internetProxyManager);
        register(cloudOnrampManager, ServerServicesSids.CLOUD_ON_RAMP_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This relies on doStart having completed and set the field. The field is cleared
        // afterwards so it does not keep the shut-down manager reachable.
        cloudOnrampManager.shutdown();
        cloudOnrampManager = null;
    }
}
