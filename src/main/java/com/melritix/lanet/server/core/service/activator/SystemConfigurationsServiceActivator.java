/*
 * Creates the system configurations service from file locations and remote server services, then
 * registers it under the system configurations service id. doStart builds and publishes the
 * implementation; doStop only clears the field and calls no shutdown on the service.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.SystemConfigurationsService;
import com.melritix.lanet.server.core.services.SystemConfigurationsServiceImpl;

public class SystemConfigurationsServiceActivator extends AutoBundleActivator {

    private SystemConfigurationsService systemConfigurationsService;

    public SystemConfigurationsServiceActivator() {
        // Both ids in the first list are read with get in doStart, and the single id in the second
        // list is the one doStart registers.
        super(
                sids(ServerServicesSids.FILE_LOCATIONS_SID, ServerServicesSids.REMOTE_SERVER_SERVICES_SID),
                sids(ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        this.systemConfigurationsService = new SystemConfigurationsServiceImpl(
                get(ServerServicesSids.FILE_LOCATIONS_SID),
                get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID)
        );
        register(this.systemConfigurationsService, ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.systemConfigurationsService = null;
    }
}
