/*
 * Adds the site-to-site Sankey report to the report execution manager instead of publishing a
 * service of its own, which is why the provided id list is empty. doStart fetches eight services
 * and puts seven of them into a task supplier, registered for SiteToSiteSankeyExecutionSpec in a
 * fresh factory. That factory is then handed to the report execution manager, which is used only
 * for this hand-off.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.netflow.report.SiteToSiteSankeyExecutionSpec;
import com.melritix.lanet.common.core.netflow.report.SiteToSiteSankeyExecutionTask;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionTaskFactory;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public class SiteToSiteSankeyManagerActivator extends AutoBundleActivator {

    public SiteToSiteSankeyManagerActivator() {
        // Every required id is fetched in doStart; the empty second list means nothing is
        // registered in the service registry.
        super(
                sids(
                        CONFIG_MANAGER_SID,
                        USER_DEFINED_ENTITY_PROPERTIES_SID,
                        REPORT_CACHE_MANAGER_SID,
                        USER_ACCOUNT_MANAGER_SID,
                        HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        VIPTELA_BFD_MANAGER_SID,
                        PORT_ASSIGNMENTS_MANAGER_SID,
                        REPORT_EXECUTION_MANAGER_SID
                ),
                sids(
                ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ReplicateSdfConfigManagerImpl sdfConfigManager = get(CONFIG_MANAGER_SID);
        ReplicateUserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
        ReportCacheManager reportCacheManager = get(REPORT_CACHE_MANAGER_SID);
        OobReplicableUserAccountManager userAccountManager = get(USER_ACCOUNT_MANAGER_SID);
        ReplicateHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        ViptelaBfdManager viptelaBfdManager = get(VIPTELA_BFD_MANAGER_SID);
        PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);
        ReportExecutionManager reportExecutionManager = get(REPORT_EXECUTION_MANAGER_SID);


        // Starting from an empty factory limits it to the single Sankey task registered below.
        ReportExecutionTaskFactory reportExecutionTaskFactory = ReportExecutionTaskFactory.makeEmptyFactory();
        // The supplier captures the services fetched above and builds a new
        // SiteToSiteSankeyExecutionTask on every call. All tasks share those services, but no task
        // object is reused between calls.
        reportExecutionTaskFactory.registerTask(SiteToSiteSankeyExecutionSpec.class, () -> new SiteToSiteSankeyExecutionTask(sdfConfigManager, userDefinedEntityProperties, reportCacheManager, userAccountManager, historicalDeviceInfoService, viptelaBfdManager, portAssignmentsManager));
        reportExecutionManager.registerExecutionTaskFactory(reportExecutionTaskFactory);
    }

    /**
     * This is empty because no field holds the factory or any other object from doStart.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
