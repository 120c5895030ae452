/*
 * Holds the services and controllers that the management application shares. The constructor
 * checks and stores the injected managers and controllers and builds its own template id manager.
 * Six fields start unset and are filled only by initServiceProxies, which asks the connection
 * controller for endpoints on the direct routes declared in ManagementRoutes and wraps each one in
 * a Camel proxy. Callers must run initServiceProxies before using the debug, data, flow store,
 * mount, alert or SNMP getters, and must call setParentWindow before getParentWindow.
 */
package com.melritix.lanet.server.management.service;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.EpicStoreException;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.camel.util.ProxyHelper;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.controller.ServerPropertyController;
import com.melritix.lanet.server.management.csp.MCSPNodeManager;
import com.melritix.lanet.server.management.csp.MCSPRemotingCertServerManager;
import com.melritix.lanet.server.management.csp.MCSPServerBackup;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.csp.MCSPShutdownManager;
import com.melritix.lanet.server.management.csp.MCSPStoredAuthenticationManager;
import com.melritix.lanet.server.management.csp.MCSPUserAccountManager;

import java.awt.Window;
import java.io.IOException;

import org.apache.camel.Endpoint;
import org.bushe.swing.event.EventService;

/**
 * Provider of server or CSP-backed services for the management application.
 *
 */
public class ManagementServices
{
    private final FileLocations fileLocations;
    /**
     * Unlike the other final fields, this one is not injected: each instance creates its own
     * TemplateIdManagerImpl in the constructor.
     */
    private final TemplateIdManager templateIdManager;
    private final MCSPShutdownManager mspShutdown;
    private final MCSPSessionManager mcspSession;
    private final MCSPServerBackup mcspBackup;
    private final MCSPNodeManager nodeManager;

    private final MCSPUserAccountManager userAccountManager;
    private final MCSPStoredAuthenticationManager storedAuthenticationManager;

    /**
     * These store fields, like managementDebugService and managementToServerDataService below, are
     * not final because the constructor leaves them null and only initServiceProxies assigns them.
     */
    private FlowStoreManager flowStoreManager;
    private AlertStoreManager alertStore;
    private FlowStoreManager snmpStoreManager;
    private FlowStoreMount flowStoreMount;
    private final ServerPropertyController serverPropertyController;
    private final ConnectionController connectionController;
    private final EventService edtEventBus;
    private final AppVersionManager appVersionManager;
    private final MCSPRemotingCertServerManager remotingCertManager;
    private final InternetProxyManager internetProxyManager;
    private ManagementDebugService managementDebugService;
    private ManagementToServerDataService managementToServerDataService;
    /**
     * Stays null until setParentWindow is called, and getParentWindow throws while it is null.
     */
    private Window parentWindow;


    /**
     * Each of the thirteen arguments goes through ValidationUtils.checkNull before any field is
     * assigned, so the stored references come only from arguments that passed those checks.
     */
    public ManagementServices(FileLocations fileLocations, MCSPShutdownManager mcspShutdown, MCSPSessionManager mcspSessions, MCSPServerBackup mcspBackup,
            MCSPNodeManager nodeManager, ServerPropertyController serverPropertyController, ConnectionController connectionController, EventService edtEventBus,
            AppVersionManager appVersionManager, MCSPRemotingCertServerManager remotingCertManager,
            InternetProxyManager internetProxyManager, MCSPUserAccountManager userAccountManager, MCSPStoredAuthenticationManager storedAuthenticationManager)
            throws PropNodeStoreException, EpicStoreException, FlowStoreException, IOException
    {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(mcspShutdown);
        ValidationUtils.checkNull(mcspSessions);
        ValidationUtils.checkNull(mcspBackup);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(serverPropertyController);
        ValidationUtils.checkNull(connectionController);
        ValidationUtils.checkNull(edtEventBus);
        ValidationUtils.checkNull(appVersionManager);
        ValidationUtils.checkNull(remotingCertManager);
        ValidationUtils.checkNull(internetProxyManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(storedAuthenticationManager);

        this.fileLocations = fileLocations;
        // A fresh TemplateIdManagerImpl per ManagementServices instance, so separate instances do
        // not share template id state.
        this.templateIdManager = new TemplateIdManagerImpl();
        // The field is named mspShutdown but holds the mcspShutdown argument, and
        // getMcspShutdownManager returns it.
        this.mspShutdown = mcspShutdown;
        this.mcspSession = mcspSessions;
        this.mcspBackup = mcspBackup;
        this.nodeManager = nodeManager;
        this.serverPropertyController = serverPropertyController;
        this.connectionController = connectionController;
        this.edtEventBus = edtEventBus;
        this.appVersionManager = appVersionManager;
        this.remotingCertManager = remotingCertManager;
        this.internetProxyManager = internetProxyManager;
        this.userAccountManager = userAccountManager;
        this.storedAuthenticationManager = storedAuthenticationManager;
    }

    public FileLocations getFileLocations()
    {
        return fileLocations;
    }

    public TemplateIdManager getTemplateIdManager()
    {
        return templateIdManager;
    }

    public EventService getEdtEventBus()
    {
        return edtEventBus;
    }

    public AppVersionManager getAppVersionManager()
    {
        return appVersionManager;
    }

    public MCSPShutdownManager getMcspShutdownManager()
    {
        return mspShutdown;
    }

    public MCSPSessionManager getMcspSessionManager()
    {
        return mcspSession;
    }

    public MCSPServerBackup getMcspServerBackup()
    {
        return mcspBackup;
    }

    public MCSPNodeManager getNodeManager()
    {
        return nodeManager;
    }

    public MCSPUserAccountManager getUserAccountManager()
    {
        return userAccountManager;
    }

    public MCSPStoredAuthenticationManager getStoredAuthenticationManager()
    {
        return storedAuthenticationManager;
    }

    /**
     * Returns null until initServiceProxies has run.
     */
    public ManagementDebugService getManagementDebugService()
    {
        return managementDebugService;
    }

    public ManagementToServerDataService getManagementToServerDataService()
    {
        return managementToServerDataService;
    }

    public ServerPropertyController getServerPropertyController()
    {
        return serverPropertyController;
    }

    /**
     * Like the other proxy-backed getters, this returns null until initServiceProxies has assigned
     * the proxy.
     */
    public FlowStoreManager getFlowStoreManager()
    {
        return flowStoreManager;
    }

    public AlertStoreManager getAlertStore()
    {
        return alertStore;
    }

    /**
     * The SNMP store is typed as FlowStoreManager, but its proxy is built on SNMP_STORE_URL, so
     * its calls carry the SnmpStoreService invocation header instead of FlowStoreManager.
     */
    public FlowStoreManager getSnmpStoreManager()
    {
        return snmpStoreManager;
    }

    public FlowStoreMount getFlowStoreMount()
    {
        return flowStoreMount;
    }

    /**
     * @return implementation for remote server remoting certificate manager
     */
    public MCSPRemotingCertServerManager getRemotingCertServerManager()
    {
        return remotingCertManager;
    }

    public InternetProxyManager getInternetProxyManager()
    {
        return internetProxyManager;
    }

    /**
     * Set the parent window of this management services instance as a parent for any dialogs on screen.
     */
    public void setParentWindow(Window parentWindow)
    {
        // Replacing an existing parent window is allowed, and the last window set is the one
        // getParentWindow returns.
        ValidationUtils.checkNull(parentWindow);
        this.parentWindow = parentWindow;
    }

    /**
     * Getter for the parentWindow
     */
    public Window getParentWindow()
    {
        // Failing here instead of returning null makes a missing setParentWindow call show up at
        // the caller rather than later as a dialog without an owner.
        if (parentWindow == null)
        {
            throw new IllegalStateException("The parent window has not been set.");
        }

        return parentWindow;
    }

    /**
     * @return the controller for the lifecycle of connections to the server.
     */
    public ConnectionController getConnectionController()
    {
        return connectionController;
    }

    /**
     * Create the ManagementDebugService.
     *
     * @param connectionController the connection controller instance
     * @return the proxy to the ManagementDebugService
     */
    private static ManagementDebugService createManagementDebugService(ConnectionController connectionController) throws Exception
    {
        // Both factory methods reject a null controller themselves, although initServiceProxies
        // always passes the constructor-checked field.
        if (connectionController == null)
        {
            throw new IllegalArgumentException("connectionController is null");
        }

        // In ManagementRoutes, this direct route sets the InvocationService header to
        // ManagementDebugService and forwards to the internal route, which logs the header and
        // sends the exchange to the ManagementServiceExport queue.
        Endpoint endpoint = connectionController.createEndpoint(ManagementRoutes.MANAGEMENT_DEBUG_SERVICE_URL);
        // The proxy implements ManagementDebugService, so its method calls travel as exchanges on
        // this endpoint and do not run ManagementDebugServiceImpl in this process.
        return ProxyHelper.createProxy(endpoint, ManagementDebugService.class);
    }

    /**
     * Create the ManagementToServerDataService.
     *
     * @param connectionController the connection controller instance
     * @return the proxy to the ManagementToServerDataService
     */
    private static ManagementToServerDataService createManagementToServerDataService(ConnectionController connectionController) throws Exception
    {
        if (connectionController == null)
        {
            throw new IllegalArgumentException("connectionController is null");
        }

        // Same path as the debug service, but the header value is ManagementToServerDataService,
        // which selects the target service behind the gateway.
        Endpoint endpoint = connectionController.createEndpoint(ManagementRoutes.MANAGEMENT_TO_SERVER_DATA_SERVICE_URL);
        return ProxyHelper.createProxy(endpoint, ManagementToServerDataService.class);
    }

    /**
     * Create and set the Camel service proxies used by the management application.
     */
    public void initServiceProxies() throws Exception
    {
        // Proxies are assigned one at a time, so if a createEndpoint or createProxy call throws,
        // the fields assigned before it keep their new proxies and the later ones stay null or
        // keep their earlier values.
        managementDebugService = createManagementDebugService(connectionController);
        managementToServerDataService = createManagementToServerDataService(connectionController);
        // The flow store, mount, alert and SNMP proxies are built inline without the extra null
        // check the two factory methods make, because connectionController is final and was
        // checked in the constructor.
        Endpoint flowStoreManagerEndpoint = connectionController.createEndpoint(ManagementRoutes.FLOW_STORE_MANAGER_URL);
        this.flowStoreManager = ProxyHelper.createProxy(flowStoreManagerEndpoint, FlowStoreManager.class);

        Endpoint flowStoreMountEndPoint = connectionController.createEndpoint(ManagementRoutes.FLOW_STORE_MOUNT_URL);
        this.flowStoreMount = ProxyHelper.createProxy(flowStoreMountEndPoint, FlowStoreMount.class);

        Endpoint alertStoreEndpoint = connectionController.createEndpoint(ManagementRoutes.ALERT_STORE_URL);
        this.alertStore = ProxyHelper.createProxy(alertStoreEndpoint, AlertStoreManager.class);

        Endpoint snmpStoreEndpoint = connectionController.createEndpoint(ManagementRoutes.SNMP_STORE_URL);
        // Calling initServiceProxies again builds new endpoints and proxies and replaces all six
        // fields, and callers holding earlier proxies keep the old ones.
        this.snmpStoreManager = ProxyHelper.createProxy(snmpStoreEndpoint, FlowStoreManager.class);
    }

}
