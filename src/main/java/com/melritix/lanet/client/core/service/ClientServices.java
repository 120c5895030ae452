/*
 * Declares a single registry through which client code obtains the shared services, managers,
 * controllers and action sets it needs, instead of building them itself. Every method except one
 * is a getter with no arguments. Many services appear twice: once under a plain type and once
 * under a matching type whose name ends in Async, and callers pick whichever form suits them. The
 * only method that takes an argument is setSystemTopologyLayoutPersister, which is paired with a
 * getter of the same type. No other entry can be replaced through this interface. Whether a getter
 * returns the same instance on every call is left to the implementing class.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.lanet.client.core.alerts.InAppAlertController;
import com.melritix.lanet.client.core.colors.CSPColorsService;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.deviceconfig.manager.ClientDeviceConfigManager;
import com.melritix.lanet.client.core.deviceconfig.manager.ClientDeviceConfigManagerAsync;
import com.melritix.lanet.client.core.ipsla.CSPIpslaReportService;
import com.melritix.lanet.client.core.ipsla.IpslaDashboardDataController;
import com.melritix.lanet.client.core.netflow.CSPNetFlowReportService;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.qos.CSPQosReportService;
import com.melritix.lanet.client.core.routing.CSPRoutingReportService;
import com.melritix.lanet.client.core.rtt.ClientToServerRttService;
import com.melritix.lanet.client.core.service.ipsla.IpslaChartDataControllerImpl;
import com.melritix.lanet.client.core.service.misc.MiscPollingChartDataControllerImpl;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.FlowClientActions;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.actions.NFClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.client.ui.actions.RoutingClientActions;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.routing.forwardingtable.RouteFilterSettingsManager;
import com.melritix.lanet.client.ui.topology.ui.layout.persistence.SystemTopologyLayoutPersister;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.advisory.AdvisorySourceAsync;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertSourceAsync;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerAsync;
import com.melritix.lanet.commons.core.dns.DnsSettingsManager;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerAsync;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerAsync;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanReportServiceAsync;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerAsync;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.core.msi.MsiEndpointServiceAsync;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.security.login.LoginService;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManagerAsync;
import com.melritix.lanet.commons.core.service.CSPGnoImageCache;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.QoSController;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerAsync;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManagerAsync;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManagerAsync;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerAsync;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManagerAsync;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.core.vsom.VsomServerServiceAsync;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardServiceAsync;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.DeviceCacheManagerAsync;
import com.melritix.lanet.commons.remote.service.IpslaManager;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanResolverServiceAsync;
import com.melritix.lanet.commons.remote.service.LanServiceAsync;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.LanStpServiceAsync;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.server.core.capability.CapabilityAccessService;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

/**
 * Every method here is abstract and has no default body, so each method added here must also be
 * implemented by every implementing class before the code compiles again.
 */
public interface ClientServices {

    public LoginService getLoginService();

    public TimeService getTimeService();

    /**
     * The returned ClientSessionInfo is immutable and its constructor rejects nulls, so its server
     * address, session id and user name are non-null for the whole life of the object.
     */
    public ClientSessionInfo getClientSessionInfo();

    /**
     * ClientSettingsImpl takes its server address from its own remoteHost argument, not from
     * ClientSessionInfo, so the address here and the one in the session info come from separate
     * sources.
     */
    public ClientSettings getClientSettings();

    public ClientPreferences getClientPreferences();

    public FileLocations getFileLocations();

    public ThreadManager getThreadManager();

    /**
     * Action sets are split by feature: this getter returns the general ClientActions, and each of
     * the seven getters that follow returns its own feature-specific action type.
     */
    public ClientActions getClientActions();

    public QoSClientActions getQoSClientActions();

    public NFClientActions getNFClientActions();

    public AddDeviceClientActions getAddDeviceClientActions();

    public FlowClientActions getFlowClientActions();

    public RoutingClientActions getRoutingClientActions();

    public IpslaClientActions getIpslaClientActions();

    public LanClientActions getLanClientActions();

    public HierarchyMonitorModel getHierarchyMonitorModel();

    public ClientGroupService getGroupService();

    public ClientLicensePropertiesService getClientLicensePropertiesService();

    public CSPSdfConfigManager getSdfConfigManager();

    /**
     * From here on, many services come as pairs: a getter for the plain type next to one for the
     * type with the Async suffix. When a service of that shape is added, both getters are needed
     * so that callers of either form can reach it.
     */
    public ConnectionSettingsManager getConnectionSettingsManager();

    public ConnectionSettingsManagerAsync getConnectionSettingsManagerAsync();

    public CurrentUserConnectionSettingsManager getCurrentUserConnectionSettingsManager();

    public CurrentUserConnectionSettingsManagerAsync getCurrentUserConnectionSettingsManagerAsync();

    public ClientDeviceConfigManager getDeviceConfigManager();

    public ClientDeviceConfigManagerAsync getDeviceConfigManagerAsync();

    public DiscoveryManager getDiscoveryManager();

    public DiscoveryManagerAsync getDiscoveryManagerAsync();

    public MediatraceManager getMediatraceManager();

    public MediatraceManagerAsync getMediatraceManagerAsync();

    public LanDetailedPollingManager getLanDetailedPollingManager();

    public LanDetailedPollingManagerAsync getLanDetailedPollingManagerAsync();

    /**
     * Retrieves an instance of {@link ConfigModelCache}.
     * 
     * @return an instance of {@link ConfigModelCache}.
     * 
     */
    public ConfigModelCache getConfigModelCache();

    public CSPAnnotationManager getAnnotationManager();

    public IpAddressProperties getIpAddressProperties();

    public UserDefinedEntityProperties getUserDefinedEntityProperties();

    public FlowColorMappingManager getFlowColorMappingManager();

    public FlowCollectorBufferStatusManagerService getFlowCollectorBufferStatusManager();

    public AppMailerService getAppMailer();

    public CSPAlertsManager getAlertsManager();

    public DataManagementService getDataManagementService();

    public PortAssignmentsManager getPortAssignmentsManager();

    public CustomApplicationsManager getCustomApplicationsManager();

    public CustomApplicationResolver getCustomApplicationResolver();

    public ClientNbarPortManager getNbarPortManager();

    /**
     * This getter and the five below it return concrete Impl classes rather than interfaces.
     * Callers are therefore bound to those classes, and any replacement object must be one of them
     * or a subclass.
     */
    public QosChartDataControllerImpl getQosChartDataController();

    public QosDestinationReportDataControllerImpl getQosDestinationReportDataController();

    public QosClassChartDataControllerImpl getQosClassChartDataController();

    public DeviceDataControllerImpl getDeviceDataController();

    public IpslaChartDataControllerImpl getIpslaChartDataController();

    public MiscPollingChartDataControllerImpl getMiscPollingChartDataController();

    public NFSystemDashboardService getNFSystemDashboardService();

    public NFControllerMediator getNFControllerMediator();

    public NFSystemController getNFSystemController();

    public NFDisplayFilterClientManager getNFDisplayFilterManager();

    public NFViewSettingsManager getNFViewSettingsManager();

    public AlertsDashboardService getAlertsDashboardService();

    /**
     * Only the Async type is offered for the advisory source, with no plain counterpart, unlike
     * most paired services in this interface.
     */
    public AdvisorySourceAsync getAdvisorySource();

    public IpslaManager getIpslaManager();

    public IpSlaSystemTestClientManager getIpSlaSystemTestManager();

    public ForwardingTableManager getForwardingTableManager();

    public RoutingManager getRoutingManager();

    public RouteFilterSettingsManager getRouteFilterSettingsManager();

    public HistoricalDeviceInfoService getHistoricalDeviceInfoService();

    public BandwidthService getBandwidthService();

    public DeviceCacheManager getDeviceCacheManager();

    public DeviceCacheManagerAsync getDeviceCacheManagerAsync();

    public AnimationController getAnimationController();

    public NFHistoricalController getNFHistoricalController();

    /**
     * QoSController comes from the shared commons package, whereas RoutingController and
     * LanController are used without imports and so belong to this same package.
     */
    public QoSController getQosController();

    public RoutingController getRoutingController();

    public DataManagementJobController getDataManagementJobController();

    public StatusMessageManager getStatusMessageManager();

    public QoSReportStatusManager getQosReportStatusManager();

    public SnmpDataRetriever getSnmpDataRetriever();

    public LoginSettingsManager getLoginSettingsManager();

    public LoginSettingsManagerAsync getLoginSettingsManagerAsync();

    public UserAccountManager getUserAccountManager();

    public UserAccountManagerAsync getUserAccountManagerAsync();

    public ShowCommandManager getShowCommandManager();

    public CurrentUserManager getCurrentUserManager();

    public CurrentUserManagerAsync getCurrentUserManagerAsync();

    public CSPSystemTopologyLayout getCSPSystemTopologyLayout();

    /**
     * This method has no public modifier, but interface methods are implicitly public, so it is
     * exactly as visible as its neighbours.
     */
    ClientMibViewerController getMibViewerController();

    /**
     * This is the one method here that takes an argument. It lets a persister be supplied to an
     * existing registry, and getSystemTopologyLayoutPersister below is where code obtains whatever
     * was supplied.
     */
    public void setSystemTopologyLayoutPersister(SystemTopologyLayoutPersister systemTopologyLayoutPersister);

    public SystemTopologyLayoutPersister getSystemTopologyLayoutPersister();

    public CSPGnoImageCache getGnoImageCache();

    public SessionSettingsManager getSessionSettingsManager();

    public SessionSettingsManagerAsync getSessionSettingsManagerAsync();

    public AppVersionManager getAppVersionManager();

    public DnsSettingsManager getDnsSettingsManager();

    public DnsSettingsManagerAsync getDnsSettingsManagerAsync();

    public CSPAdvisoryManager getAdvisoryManager();

    /**
     * The in-app alert source is exposed only through the general AlertSource and AlertSourceAsync
     * interfaces, while the controller below is returned as its concrete InAppAlertController
     * class.
     */
    public AlertSource getInAppAlertSource();

    public AlertSourceAsync getInAppAlertSourceAsync();

    public InAppAlertController getInAppAlertController();

    public IpslaDashboardDataController getIpslaDashboardDataController();

    public CSPIpslaReportService getCSPIpslaReportService();

    public CSPNetFlowReportService getCSPNetFlowReportService();

    public CSPQosReportService getCSPQosReportService();

    public CSPRoutingReportService getCSPRoutingReportService();

    public RoutingNeighborService getRoutingNeighborService();

    /**
     * The Async counterpart of this query engine is declared a few lines further down, after the
     * alert store pair. Declaration order in an interface has no effect on callers.
     */
    public QosQueryEngine getQosQueryEngine();

    public AlertStoreService getAlertStoreService();

    public AlertStoreServiceAsync getAlertStoreServiceAsync();

    public QosQueryEngineAsync getQosQueryEngineAsync();

    /**
     * The MSI endpoint pair is split around the VSOM pair in the same way, with its Async getter a
     * few lines below.
     */
    public MsiEndpointService getMsiEndpointService();

    public VsomServerService getVsomService();

    public VsomServerServiceAsync getVsomServiceAsync();

    public MsiEndpointServiceAsync getMsiEndpointServiceAsync();

    public CSPReportManager getReportManager();

    public CSPReportScheduler getReportScheduler();

    public CurrentUserWidgetDashboardService getWidgetDashboardService();

    public CurrentUserWidgetDashboardServiceAsync getWidgetDashboardServiceAsync();

    public LanReportService getLanReportService();

    public LanReportServiceAsync getLanReportServiceAsync();

    public LanService getLanService();

    public LanServiceAsync getLanServiceAsync();

    public LanResolverService getLanResolverService();

    public LanResolverServiceAsync getLanResolverServiceAsync();

    public LanStpService getLanStpService();

    public LanStpServiceAsync getLanStpServiceAsync();

    public LanController getLanController();

    public CSPColorsService getCSPColorsService();

    public RoutingService getRoutingService();

    public NodeManager getNodeManager();

    public RemotePropertiesService getRemotePropertiesService();

    public ClientStreamReceiver getClientStreamReceiver();

    public CapabilityAccessService getCapabilityAccessService();

    /**
     * Application group properties are exposed as the generic KeyValueProperties, keyed by
     * ApplicationGroupKey with ApplicationGroupDefinition values, rather than as a dedicated
     * service type.
     */
    public KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> getApplicationGroupPropertiesService();

    public IwanSemanticsService getIwanSemanticsService();

    public ClientToServerRttService getClientToServerRttService();

    public FlexFilterEvaluator getFlexFilterEvaluator();

    public CapacityService getCapacityService();
}
