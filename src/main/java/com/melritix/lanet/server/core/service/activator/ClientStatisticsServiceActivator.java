/*
 * Sets up the client statistics service on an XML-file prop-node store in the application data
 * directory, and hooks it into the session manager and user manager as a listener. doStart
 * registers the service first and only then adds it as a listener to both managers. doStop removes
 * it from the same two manager instances, which were saved in fields during start, and then drops
 * the service reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;

import java.io.File;

public class ClientStatisticsServiceActivator extends AutoBundleActivator {
    /**
     * The file name is resolved against the directory returned by getAppDataDir, not against the
     * working directory.
     */
    private static final String XML_FILENAME = "clientstats.xml";
    private static final String CLIENT_STATS = "config";
    private ClientStatisticsService clientStatisticsService;
    /**
     * The session manager and user manager are kept in fields only so that doStop can remove the
     * listener from the exact instances it was added to.
     */
    private SessionManager sessionManager;
    private UserManager userManager;

    public ClientStatisticsServiceActivator() {
        super(
            sids(ServerServicesSids.USER_MANAGER_SID, ServerServicesSids.LOGIN_MANAGER_SID,
                ServerServicesSids.SESSION_MANAGER_SID,
                ServerServicesSids.TIME_SERVICE_SID,
                ServerServicesSids.FILE_LOCATIONS_SID,
                ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID),
            sids(ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        userManager = get(ServerServicesSids.USER_MANAGER_SID);
        sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);
        final File xmlFile = new File(get(ServerServicesSids.FILE_LOCATIONS_SID).getAppDataDir(), XML_FILENAME);
        PropNodeStore propNodeStore = new XmlFilePropNodeStore(xmlFile, CLIENT_STATS, true);
        clientStatisticsService = new ClientStatisticsService(propNodeStore, userManager, get(ServerServicesSids.LOGIN_MANAGER_SID),
                get(ServerServicesSids.TIME_SERVICE_SID),
                get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID), get(ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID));
        register(clientStatisticsService, ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID);
        // The listeners are added after register, so the service is already registered under its
        // SID before it is attached to either manager.
        sessionManager.addSessionListener(clientStatisticsService);
        userManager.addUserManagerListener(clientStatisticsService);
    }


    @Override
    public void doStop(BundleContext context) throws Exception {
        // Removal mirrors the two additions in doStart. No other shutdown call is made on the
        // service here.
        sessionManager.removeSessionListener(clientStatisticsService);
        userManager.removeUserManagerListener(clientStatisticsService);
        clientStatisticsService = null;
    }
}
