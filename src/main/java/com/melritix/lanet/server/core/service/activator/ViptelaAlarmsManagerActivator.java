/*
 * Creates the Viptela alarms manager from the Viptela config manager and the internet proxy
 * manager and publishes it under VIPTELA_ALARMS_MANAGER_SID. The field is typed to the
 * ViptelaAlarmsManager interface, so consumers see the ViptelaAlarmsManagerImpl built here through
 * that interface. doStop closes it and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManagerImpl;

public class ViptelaAlarmsManagerActivator extends AutoBundleActivator {
    /**
     * Non-null only between doStart and doStop; doStop calls close on it without a null check.
     */
    private ViptelaAlarmsManager viptelaAlarmsManager;

    public ViptelaAlarmsManagerActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID),
                sids(ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ViptelaConfigManager configManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
        // Argument order is config manager, then proxy manager, as the ViptelaAlarmsManagerImpl
        // constructor takes them.
        viptelaAlarmsManager = new ViptelaAlarmsManagerImpl(configManager, internetProxyManager);
        register(viptelaAlarmsManager, ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        viptelaAlarmsManager.close();
        viptelaAlarmsManager = null;
    }
}
