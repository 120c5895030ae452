/*
 * Creates the configuration backup service from the file-locations, system-configurations and time
 * services, starts it, and publishes it. doStop shuts the same instance down and drops the
 * reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerConfigBackupService;
import com.melritix.lanet.server.core.services.SystemConfigurationsService;

public class ServerConfigBackupServiceActivator extends AutoBundleActivator {
    private ServerConfigBackupService serverConfigBackupService;

    public ServerConfigBackupServiceActivator() {
        // The first list names the three services doStart fetches with get; the second names the
        // one it publishes.
        super(sids(ServerServicesSids.FILE_LOCATIONS_SID, ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID,
                ServerServicesSids.TIME_SERVICE_SID), sids(ServerServicesSids.SERVER_CONFIG_BACKUP_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        SystemConfigurationsService systemConfigurationsService = get(ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID);
        TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);

        serverConfigBackupService = new ServerConfigBackupService(fileLocations, systemConfigurationsService, timeService);
        // start() runs before register, so the service is already running by the time it is
        // registered for others to look up.
        serverConfigBackupService.start();
        register(serverConfigBackupService, ServerServicesSids.SERVER_CONFIG_BACKUP_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Assumes doStart completed; the field is set only there.
        serverConfigBackupService.shutdown();
        serverConfigBackupService = null;
    }
}
