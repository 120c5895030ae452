/*
 * Builds a SystemScheduledReportsManager from report, notification, user, result-file and
 * server-name services, and keeps it for the life of the bundle without registering it. The second
 * id list is empty, so this activator publishes no service. doStart only creates the manager, and
 * doStop closes it. Job results go to a locally created NoOpJobResultsServiceImpl rather than to
 * one obtained with get.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.NoOpJobResultsServiceImpl;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.schedulereports.SystemScheduledReportsManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;

public class SystemScheduledReportsManagerActivator extends AutoBundleActivator {

    /**
     * Held only by this activator because nothing registers it; doStop is the one place it is
     * closed.
     */
    private SystemScheduledReportsManager systemScheduledReportsManager;

    public SystemScheduledReportsManagerActivator() {
        super(
                sids(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID,
                        ServerServicesSids.REPORTS_FACTORY_SID,
                        ServerServicesSids.NOTIFICATION_SERVICE_SID,
                        ServerServicesSids.USER_MANAGER_SID,
                        ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID,
                        ServerServicesSids.LOGIN_MANAGER_SID,
                        ServerServicesSids.SERVER_NAME_SERVICE_SID),
                sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ReportExecutionManager reportExecutionManager = get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);
        NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
        // Created here instead of read from the registry, so no job results service id appears in
        // the constructor's list.
        JobResultsService jobResultsService = new NoOpJobResultsServiceImpl();
        UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        ReportFactory reportFactory = get(ServerServicesSids.REPORTS_FACTORY_SID);
        ReportResultFileGeneratorService reportResultFileGeneratorService = get(ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID);
        ServerNameService serverNameService = get(ServerServicesSids.SERVER_NAME_SERVICE_SID);
        this.systemScheduledReportsManager = new SystemScheduledReportsManager(reportFactory, reportExecutionManager, notificationService, jobResultsService, userManager, reportResultFileGeneratorService, serverNameService);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the reference is cleared, and doStop requires a completed doStart,
        // since a null field here throws NullPointerException.
        this.systemScheduledReportsManager.close();
        this.systemScheduledReportsManager = null;
    }
}
