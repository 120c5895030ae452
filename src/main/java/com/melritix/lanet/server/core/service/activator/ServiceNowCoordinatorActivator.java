/*
 * Creates the ServiceNow coordinator from five existing services and publishes two of its parts,
 * the config manager and the incident manager, as separate services. The coordinator itself is not
 * registered, but it is kept in a field so doStop can close it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowCoordinator;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public class ServiceNowCoordinatorActivator extends AutoBundleActivator {

    private ServiceNowCoordinator serviceNowCoordinator;

    public ServiceNowCoordinatorActivator() {
        // All five required ids are read in doStart, and both provided ids are registered there.
        super(
                sids(
                        APP_PROP_NODE_STORE_SID,
                        ALERTING_STORAGE_MANAGER_SID,
                        ALERTING_DISPLAY_FORMATTER_MANAGER_SID,
                        INTERNET_PROXY_MANAGER_SID,
                        FILE_LOCATIONS_SID
                ),
                sids(
                        SERVICE_NOW_MANAGER_SID,
                        SERVICE_NOW_INCIDENT_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore propNodeStore = get(APP_PROP_NODE_STORE_SID);
        ServerAlertRetrievalAndUserStatusManager alertingStorageAndStatusManager = get(ALERTING_STORAGE_MANAGER_SID);
        AlertDisplayFormatterManager alertDisplayFormatterManager = get(ALERTING_DISPLAY_FORMATTER_MANAGER_SID);
        InternetProxyManager internetProxyManager = get(INTERNET_PROXY_MANAGER_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        // The coordinator has to exist before either getter below, and both registered objects are
        // obtained from this single instance.
        serviceNowCoordinator = new ServiceNowCoordinator(propNodeStore, internetProxyManager, alertingStorageAndStatusManager, alertDisplayFormatterManager, fileLocations);

        register(serviceNowCoordinator.getServiceNowConfigManager(), SERVICE_NOW_MANAGER_SID);
        register(serviceNowCoordinator.getIncidentManager(), SERVICE_NOW_INCIDENT_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This requires doStart to have run, since the field is only set there.
        serviceNowCoordinator.close();
    }

}
