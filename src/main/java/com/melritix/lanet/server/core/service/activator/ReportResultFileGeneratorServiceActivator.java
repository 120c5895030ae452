/*
 * Builds the report result file generator from the historical device info service, the replicated
 * config manager and the application data directory. It initializes the generator, then registers
 * it under its own id. doStop shuts down that same instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;

public class ReportResultFileGeneratorServiceActivator extends AutoBundleActivator {
    /**
     * Kept so doStop can shut down the instance created in doStart.
     */
    private ReportResultFileGeneratorService reportResultFileGeneratorService;

    public ReportResultFileGeneratorServiceActivator() {
        super(sids(
                        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.FILE_LOCATIONS_SID
                ),
                sids(
                        ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Read as concrete Replicate types, not interfaces, because the generator's constructor
        // takes those classes.
        ReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        ReplicateSdfConfigManagerImpl replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        FileLocations file = get(ServerServicesSids.FILE_LOCATIONS_SID);

        reportResultFileGeneratorService = new ReportResultFileGeneratorServiceImpl(historicalDeviceInfoService, replicateSdfConfigManager, file.getAppDataDir());
        // Runs before register, so the service is set up before it is published.
        reportResultFileGeneratorService.initialize();
        register(reportResultFileGeneratorService, ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        reportResultFileGeneratorService.shutdown();
    }
}
