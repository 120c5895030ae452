/*
 * Creates the saved reports manager from ten server services, connects it to config changes, loads
 * it and publishes it. doStart reads the dependencies, builds SavedReportsManager, adds its
 * listener to the config manager, calls load, and only then registers the manager. doStop reverses
 * these steps: it removes the listener from the config manager kept in a field, closes the manager
 * and drops the reference. The two fields are the state that doStart and doStop share.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;

public class SavedReportsManagerActivator extends AutoBundleActivator {
    private SavedReportsManager savedReportsManager;
    /**
     * Kept so that doStop removes the listener from the same config manager it was added to.
     */
    private SdfConfigManager configManager;

    public SavedReportsManagerActivator() {
        super(
            sids(
                ServerServicesSids.FILE_LOCATIONS_SID,
                ServerServicesSids.REPORT_EXECUTION_MANAGER_SID,
                ServerServicesSids.REPORTS_FACTORY_SID,
                ServerServicesSids.NOTIFICATION_SERVICE_SID,
                ServerServicesSids.JOB_RESULTS_SERVICE_SID,
                ServerServicesSids.USER_ID_MANAGER_SID,
                ServerServicesSids.USER_MANAGER_SID,
                ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID,
                ServerServicesSids.LOGIN_MANAGER_SID,
                ServerServicesSids.SERVER_NAME_SERVICE_SID
            ),
            sids(
                ServerServicesSids.SAVED_REPORTS_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        ReportExecutionManager reportExecutionManager = get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);
        NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
        JobResultsService jobResultsService = get(ServerServicesSids.JOB_RESULTS_SERVICE_SID);
        UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);
        UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        ReportFactory reportFactory = get(ServerServicesSids.REPORTS_FACTORY_SID);
        ServerLicensePropertiesService serverLicensePropertiesService = (ServerLicensePropertiesService) get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        // Unlike the other services, the config manager is not passed to SavedReportsManager. It
        // is kept in a field only for adding and removing the listener.
        configManager = (SdfConfigManager) get(ServerServicesSids.CONFIG_MANAGER_SID);
        ReportResultFileGeneratorService reportResultFileGeneratorService = get(ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID);
        ServerNameService serverNameService = get(ServerServicesSids.SERVER_NAME_SERVICE_SID);

        savedReportsManager = new SavedReportsManager(
            fileLocations,
            reportFactory,
            reportExecutionManager,
            notificationService,
            jobResultsService,
            userIdManager,
            userManager,
            serverLicensePropertiesService,
            reportResultFileGeneratorService,
            serverNameService);

        // Order matters here: add the listener, then load, then register. If load throws, the
        // exception leaves doStart with the listener still attached and the manager unregistered.
        configManager.addSdfConfigListener(savedReportsManager.getSavedReportsManagerListener());
        savedReportsManager.load();
        register(savedReportsManager, ServerServicesSids.SAVED_REPORTS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The listener is removed before close so that config changes do not reach a manager that
        // has already been closed.
        configManager.removeSdfConfigListener(savedReportsManager.getSavedReportsManagerListener());
        savedReportsManager.close();
        // Clearing the field lets a later doStart build a fresh manager. A doStop without a prior
        // doStart would throw NullPointerException at its first line.
        savedReportsManager = null;
    }
}
