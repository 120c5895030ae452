/*
 * Builds the management services from a console URL and port. The constructor validates both
 * values and keeps them as the only state. Each createServices call wires one new
 * ConnectionController and the global EventBus event service into every MCSP manager, reads the
 * application.properties file, and bundles all of it into a ManagementServices holder. Repeated
 * calls therefore create separate managers, connection controllers and scheduled thread pools.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.controller.ServerPropertyController;
import com.melritix.lanet.server.management.csp.MCSPNodeManager;
import com.melritix.lanet.server.management.csp.MCSPRemotingCertServerManager;
import com.melritix.lanet.server.management.csp.MCSPServerBackup;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.csp.MCSPShutdownManager;
import com.melritix.lanet.server.management.csp.MCSPStoredAuthenticationManager;
import com.melritix.lanet.server.management.csp.MCSPUserAccountManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventService;

public class ManagementServicesFactory {

    private final String url;
    private final String port;

    private static final Logger LOGGER = LogManager.getLogger();

    public ManagementServicesFactory(String url, String port) {
        ValidationUtils.checkNull(url);
        // A null port fails with a message that names the management.console.port property and the
        // application.properties file in the config directory, so the operator knows where to set
        // it. The URL gets only the plain null check.
        ValidationUtils.checkNull(port, String.format("The property \"%s\" must be configured in %s", "management.console.port", new File(FileManagement.getConfigDir(), "application.properties")));
        this.url = url;
        this.port = port;
    }

    /**
     * Declares Exception, so a failure in any construction step, such as reading the properties
     * file, reaches the caller and no ManagementServices is returned.
     */
    public ManagementServices createServices() throws Exception {

        FileLocations fileLocations = new FileLocationsImpl(FileManagement.getAppDataDir(), FileManagement.getSharedAppDataDir(), FileManagement.getAppResourceDir());
        EventService edtEventBus = EventBus.getGlobalEventService();
        // This one controller is passed to every MCSP manager below, so they all use the same url
        // and port.
        ConnectionController connectionController = new ConnectionController(url, port);

        MCSPShutdownManager cspShutdownManager = new MCSPShutdownManager(connectionController, edtEventBus);

        String baseThreadName = "Session Polling Executor";
        SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
        // Ten core threads, named from the base name by the factory, carry the session manager's
        // scheduled work. The pool is handed to the session manager and is not shut down anywhere
        // in this class.
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(10, threadFactory);
        MCSPSessionManager cspSessionController = new MCSPSessionManager(connectionController, edtEventBus, scheduledExecutor);

        MachineKey machineKey = MachineKey.getInstance();
        // Only the backup manager receives the machine key singleton.
        MCSPServerBackup cspServerBackupController = new MCSPServerBackup(machineKey, connectionController, edtEventBus);
        MCSPNodeManager nodeManager = new MCSPNodeManager(connectionController, edtEventBus);

        MCSPRemotingCertServerManager remotingCertManager = new MCSPRemotingCertServerManager(connectionController, edtEventBus);
        MCSPUserAccountManager userAccountManager = new MCSPUserAccountManager(connectionController, edtEventBus);
        MCSPStoredAuthenticationManager storedAuthenticationManager = new MCSPStoredAuthenticationManager(connectionController, edtEventBus);

        // The file is read here, before the holder is returned, so consumers get a controller
        // whose properties are already loaded. The controller also receives the application data
        // directory taken from fileLocations.
        ServerPropertyController serverPropertyController = new ServerPropertyController(new File(FileManagement.getConfigDir(), "application.properties"), fileLocations.getAppDataDir());
        serverPropertyController.readFile();

        AppVersionManager appVersionManager = new AppVersionManagerImpl();
        InternetProxyManager internetProxyManager = new InternetProxyManager();

        return new ManagementServices(fileLocations, cspShutdownManager, cspSessionController, cspServerBackupController, nodeManager,
                serverPropertyController, connectionController, edtEventBus, appVersionManager, remotingCertManager, internetProxyManager, userAccountManager, storedAuthenticationManager);
    }
}
