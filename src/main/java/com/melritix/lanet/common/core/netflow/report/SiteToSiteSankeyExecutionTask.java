/*
 * Runs a site-to-site sankey report. The constructor stores seven required collaborators, and call
 * builds a new SankeyProcessor from them, the spec's request, the user's name and a fresh
 * time-range config, then runs it and returns its result. The processor is kept in a volatile
 * field, so a cancel from another thread sees the instance that call created. Before call has run,
 * cancel does nothing.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;

public class SiteToSiteSankeyExecutionTask implements ReportExecutionTask<SiteToSiteSankeyExecutionSpec, SankeyResult> {
    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final ReportCacheManager cacheManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ViptelaBfdManager viptelaBfdManager;
    private final PortAssignmentsManager portAssignmentsManager;

    /**
     * Null until call runs and replaced on each call, so cancel reaches only the most recently
     * created processor.
     */
    private volatile SankeyProcessor sankeyProcessor;

    public SiteToSiteSankeyExecutionTask(
            SdfConfigManager sdfConfigManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            ReportCacheManager cacheManager,
            UserAccountManager userAccountManager,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            ViptelaBfdManager viptelaBfdManager,
            PortAssignmentsManager portAssignmentsManager) {
        // Every collaborator is checked here because each one is passed to every SankeyProcessor
        // that call builds.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(cacheManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(viptelaBfdManager);
        ValidationUtils.checkNull(portAssignmentsManager);

        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.cacheManager = cacheManager;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.viptelaBfdManager = viptelaBfdManager;
        this.portAssignmentsManager = portAssignmentsManager;
    }

    @Override
    public SankeyResult call(LiveActionUser liveActionUser, SiteToSiteSankeyExecutionSpec reportExecutionSpec) throws CancelledException, Exception {
        // Assigned before process starts, so a concurrent cancel can reach this processor while it
        // is running.
        this.sankeyProcessor = new SankeyProcessor(sdfConfigManager,
                userDefinedEntityProperties,
                cacheManager,
                userAccountManager,
                historicalDeviceInfoService,
                viptelaBfdManager,
                portAssignmentsManager,
                reportExecutionSpec.getRequest(),
                liveActionUser.getUsername(),
                SankeyProcessor.createSankeyTimeRangesConfig());

        return sankeyProcessor.process();
    }

    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and the cancel act on the same instance
        // even if call replaces it in between.
        SankeyProcessor sankeyProcessor = this.sankeyProcessor;
        if (sankeyProcessor != null) {
            sankeyProcessor.cancel();
        }
    }

    @Override
    public String getReportInfo() {
        SankeyProcessor sankeyProcessor = this.sankeyProcessor;
        if (sankeyProcessor != null) {
            return "SiteToSiteSankeyTask";
        }
        return "SiteToSiteSankeyTask";
    }
}
