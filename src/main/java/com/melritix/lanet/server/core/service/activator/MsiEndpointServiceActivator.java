/*
 * Builds the MSI endpoint service from five services fetched by sid and registers it under its own
 * sid. On stop it closes that instance and clears the reference. The application data directory is
 * passed on as a new File made from its absolute path. doStop reads the field that doStart sets,
 * so doStart must have run first.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.msi.MsiEndpointServiceImplementation;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.io.File;

public final class MsiEndpointServiceActivator extends AutoBundleActivator {

    /**
     * Set in doStart and cleared in doStop, so it is null while the activator is stopped.
     */
    private MsiEndpointServiceImplementation msiEndpointService;

    public MsiEndpointServiceActivator() {
        // The first list names the five services doStart reads through get; the second names the
        // one service it registers.
        super(sids(
                  ServerServicesSids.APP_PROP_NODE_STORE_SID,
                  ServerServicesSids.FILE_LOCATIONS_SID,
                  ServerServicesSids.ALERTS_MANAGER_SID,
                  ServerServicesSids.MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID,
                  ServerServicesSids.NODE_MANAGER_SID
              ),
              sids(ServerServicesSids.MSI_ENDPOINT_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        final AlertsManager alertsManager = get(ServerServicesSids.ALERTS_MANAGER_SID);
        NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

        MsiEndpointDistributedService distributedService = get(ServerServicesSids.MSI_DISTRIBUTED_ENDPOINT_SERVICE_SID);

        // The data directory is rebuilt from getAbsolutePath, so the implementation gets an
        // absolute path even if getAppDataDir returned a relative one.
        msiEndpointService = new MsiEndpointServiceImplementation(propNodeStore, new File(fileLocations.getAppDataDir().getAbsolutePath()), alertsManager, nodeManager, distributedService);
        register(msiEndpointService, ServerServicesSids.MSI_ENDPOINT_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The service is closed before the field is cleared; a second doStop without a doStart in
        // between would throw NullPointerException here.
        msiEndpointService.close();
        msiEndpointService = null;
    }
}
