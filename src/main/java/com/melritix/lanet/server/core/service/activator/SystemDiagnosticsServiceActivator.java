/*
 * Starts three diagnostic services together, a SystemDiagnosticService, a TcpdumpManager and a
 * LogZipManager, and registers each under its own id. The two managers keep their data in
 * subdirectories of the application data directory, named by the constants below. doStart creates
 * and registers them in the order diagnostic service, tcpdump manager, log zip manager. doStop
 * shuts the two managers down in the reverse of that order, then clears the diagnostic service
 * reference without shutting it down.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.LogZipManager;
import com.melritix.lanet.server.core.services.SystemDiagnosticService;
import com.melritix.lanet.server.core.services.TcpdumpManager;

import java.io.File;

public class SystemDiagnosticsServiceActivator extends AutoBundleActivator {

    /**
     * Both names are resolved against the application data directory; for example, a data
     * directory /data gives /data/tcpdump and /data/log-zip.
     */
    private static final String TCPDUMP_DIR_NAME = "tcpdump";
    private static final String LOG_ZIP_DIR_NAME = "log-zip";

    private SystemDiagnosticService systemDiagnosticService;
    private TcpdumpManager tcpdumpManager;
    private LogZipManager logZipManager;

    public SystemDiagnosticsServiceActivator() {
        super(
                sids(ServerServicesSids.LOG_CONSOLIDATOR_SID,
                        ServerServicesSids.APP_VERSION_MANAGER_SID,
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.NODE_MANAGER_SID,
                        ServerServicesSids.SHUTDOWN_SERVICE_SID,
                        ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID),
                sids(ServerServicesSids.SYSTEM_DIAGNOSTIC_SERVICE_SID,
                        ServerServicesSids.TCPDUMP_MANAGER_SID,
                        ServerServicesSids.LOG_ZIP_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

        this.systemDiagnosticService = new SystemDiagnosticService(
                get(ServerServicesSids.LOG_CONSOLIDATOR_SID),
                get(ServerServicesSids.APP_VERSION_MANAGER_SID),
                get(ServerServicesSids.FILE_LOCATIONS_SID),
                get(ServerServicesSids.SHUTDOWN_SERVICE_SID),
                get(ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID)
        );

        register(this.systemDiagnosticService, ServerServicesSids.SYSTEM_DIAGNOSTIC_SERVICE_SID);

        // The tcpdump manager gets its own directory under the app data directory, plus the node
        // manager and the log consolidator.
        File tcpdumpDataDir = new File(fileLocations.getAppDataDir(), TCPDUMP_DIR_NAME);
        tcpdumpManager = new TcpdumpManager(tcpdumpDataDir, get(ServerServicesSids.NODE_MANAGER_SID), get(ServerServicesSids.LOG_CONSOLIDATOR_SID));
        register(tcpdumpManager, ServerServicesSids.TCPDUMP_MANAGER_SID);

        File logZipDir = new File(fileLocations.getAppDataDir(), LOG_ZIP_DIR_NAME);
        logZipManager = new LogZipManager(get(ServerServicesSids.APP_VERSION_MANAGER_SID),
                get(ServerServicesSids.FILE_LOCATIONS_SID),
                get(ServerServicesSids.LOG_CONSOLIDATOR_SID),
                logZipDir,
                get(ServerServicesSids.NODE_MANAGER_SID));
        register(logZipManager, ServerServicesSids.LOG_ZIP_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The finally clears the field even when shutdown throws, but such an exception still
        // leaves doStop, so the tcpdump block below runs only if this shutdown completes.
        try {
            this.logZipManager.shutdown();
        } finally {
            this.logZipManager = null;
        }

        try {
            this.tcpdumpManager.shutdown();
        } finally {
            this.tcpdumpManager = null;
        }

        this.systemDiagnosticService = null;
    }
}
