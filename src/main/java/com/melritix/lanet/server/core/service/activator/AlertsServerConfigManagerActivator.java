/*
 * Creates the alerts server config manager from the app property store, the mailer, the syslog
 * manager and the server's test-mode flag. It then registers that manager and its in-app alert
 * source under separate ids. Stopping closes the manager and drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;

public final class AlertsServerConfigManagerActivator extends AutoBundleActivator {

    /**
     * Kept so that doStop closes the same instance doStart built; it is null before start and
     * after stop.
     */
    private AlertsServerConfigManager alertsServerConfigManager;

    public AlertsServerConfigManagerActivator() {
        super(
           sids(
              ServerServicesSids.SERVER_SETTINGS_SID,
              ServerServicesSids.APP_PROP_NODE_STORE_SID,
              ServerServicesSids.APP_MAILER_SID,
              ServerServicesSids.SYSLOG_MANAGER_SID
           ),
           sids(
              ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID,
              ServerServicesSids.INAPP_ALERT_SOURCE_SID
           )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        AppMailer appMailer = get(ServerServicesSids.APP_MAILER_SID);
        SyslogManager syslogManager = get(ServerServicesSids.SYSLOG_MANAGER_SID);

        // Test mode is read once, so a later change to the setting only reaches a manager built on
        // the next start.
        boolean testMode = serverSettings.isTestMode();
        alertsServerConfigManager = new AlertsServerConfigManager(configStore, appMailer, syslogManager, testMode);

        register(alertsServerConfigManager, ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID);
        // The in-app alert source comes from the manager itself, so closing the manager in doStop
        // covers the object registered under this id too.
        register(alertsServerConfigManager.getInAppAlertSource(), ServerServicesSids.INAPP_ALERT_SOURCE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        alertsServerConfigManager.close();
        alertsServerConfigManager = null;
    }
}
