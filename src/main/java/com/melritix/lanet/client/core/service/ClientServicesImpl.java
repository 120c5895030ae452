/*
 * Collects the client's service objects in one place and hands them out through the ClientServices
 * interface. The constructor first rejects null for most arguments with IllegalArgumentException,
 * then stores each argument unchanged. It then wraps twenty-two synchronous services with
 * AsyncProxy, and all of these asynchronous facades share one invocation executor from
 * ThreadManagement and one SerialExecutor. It also builds a LanController and a
 * FlexFilterEvaluator from services it was given. Getters return the stored references directly,
 * while a few controllers arrive later through setters and read as null until those setters run.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.lang.reflect.AsyncProxy;
import com.melritix.commons.util.ValidationUtils;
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

import java.util.concurrent.Executor;

import org.apache.camel.CamelContext;

/**
 * Every final field is fixed once the constructor returns, so a caller may keep what a getter
 * gives it. The non-final fields behind the public setters can be replaced by a later setter call
 * at any time. A caller that caches one of those controllers may therefore keep using an instance
 * this object no longer returns.
 */
public class ClientServicesImpl implements ClientServices {
    /**
     * Each final field below is a constructor argument stored unchanged, unless it is an
     * asynchronous facade, lanController or flexFilterEvaluator. Java requires every final field
     * to be definitely assigned exactly once in the constructor, so a new final field also needs
     * an assignment there or the class will not compile.
     */
    private final ClientSettings clientSettings;
    private final LoginService loginService;
    private final TimeService timeService;
    private final ClientPreferences clientPreferences;
    private final FileLocations fileLocations;
    /**
     * Kept only so getThreadManager can return it. The constructor does not take the executor for
     * the proxies from this object; it takes it from ThreadManagement.getSharedExecutorService.
     */
    private final ThreadManager threadManager;
    private final ClientSessionInfo clientSessionInfo;
    private final ClientActions clientActions;
    private final QoSClientActions qosClientActions;
    private final NFClientActions nfClientActions;
    private final AddDeviceClientActions addDeviceClientActions;
    private final FlowClientActions flowClientActions;
    private final RoutingClientActions routingClientActions;
    private final IpslaClientActions ipslaClientActions;
    private final LanClientActions lanClientActions;
    private final HierarchyMonitorModel hierarchyModel;
    private final ClientGroupService groupService;
    private final ClientLicensePropertiesService clientLicensePropertiesService;
    private final CSPSdfConfigManager sdfConfigManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    /**
     * The asynchronous fields like this one are not constructor arguments. Each is produced in the
     * constructor by AsyncProxy.createProxy around the synchronous field of the same service, so
     * the two getters for a service lead to one underlying instance.
     */
    private final ConnectionSettingsManagerAsync connectionSettingsManagerAsync;
    private final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;
    /**
     * Built in the constructor from currentUserConnectionSettingsManager, alongside its
     * synchronous field.
     */
    private final CurrentUserConnectionSettingsManagerAsync currentUserConnectionSettingsManagerAsync;
    private final ClientDeviceConfigManager deviceConfigManager;
    /**
     * Built around deviceConfigManager using the ClientDeviceConfigManager interface type rather
     * than a shared commons type.
     */
    private final ClientDeviceConfigManagerAsync deviceConfigManagerAsync;
    private final DiscoveryManager discoveryManager;
    /**
     * Built around discoveryManager. It shares the same pair of executors as every other proxy
     * created in the constructor.
     */
    private final DiscoveryManagerAsync discoveryManagerAsync;
    private final MediatraceManager mediatraceManager;
    /**
     * Built around mediatraceManager. It is the second proxy created, though creation order among
     * the proxies does not matter because none reads another.
     */
    private final MediatraceManagerAsync mediatraceManagerAsync;
    private final LanDetailedPollingManager lanDetailedPollingManager;
    /**
     * Built around lanDetailedPollingManager and assigned only once, in the constructor.
     */
    private final LanDetailedPollingManagerAsync lanDetailedPollingManagerAsync;
    private final ConfigModelCache configModelCache;
    private final CSPAnnotationManager annotationManager;
    private final IpAddressProperties ipAddressProperties;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final FlowColorMappingManager flowColorMappingManager;
    private final FlowCollectorBufferStatusManagerService flowCollectorBufferStatusManager;
    private final PortAssignmentsManager portAssignmentsManager;
    private final CustomApplicationsManager customApplicationsManager;
    private final CustomApplicationResolver customApplicationResolver;
    private final ClientNbarPortManager nbarPortManager;

    private final CSPAlertsManager alertsManager;
    private final AppMailerService appMailer;
    /**
     * Holds the DataManagementService argument. getDataManagementService returns it, so the field
     * name and the getter name differ for the same object.
     */
    private final DataManagementService derbySampleBaseManager;

    /**
     * These chart and report controllers are typed by their concrete Impl classes, and their
     * getters return those same concrete types rather than interfaces.
     */
    private final QosChartDataControllerImpl qosChartDataController;
    /**
     * Assigned from the constructor parameter spelled qosDestnationReportDataController. A search
     * by parameter name must use that spelling.
     */
    private final QosDestinationReportDataControllerImpl qosDestinationReportDataController;
    private final QosClassChartDataControllerImpl qosClassChartDataController;
    private final DeviceDataControllerImpl deviceDataController;
    private final IpslaChartDataControllerImpl ipslaChartDataController;
    private final SnmpDataRetriever snmpDataRetriever;
    private final MiscPollingChartDataControllerImpl miscPollingChartDataController;

    /**
     * Not final and not a constructor argument. It stays null until setNFControllerMediator runs,
     * and getNFControllerMediator returns whatever that setter stored last, including null.
     */
    private NFControllerMediator nfControllerMediator;
    /**
     * Filled only by setNFSystemController. It reads as null before that call.
     */
    private NFSystemController nfSystemController;
    private final NFDisplayFilterClientManager nfDisplayFilterManager;
    private final NFViewSettingsManager nfViewSettingsManager;
    private final ForwardingTableManager forwardingTableManager;
    private final RoutingManager routingManager;
    private final RouteFilterSettingsManager routeFilterSettingsManager;
    private final IpslaManager ipslaManager;
    private final IpSlaSystemTestClientManager ipSlaSystemTestManager;
    /**
     * Supplied already in asynchronous form. Unlike the other asynchronous fields, no proxy is
     * built for it and no synchronous counterpart is held.
     */
    private final AdvisorySourceAsync advisorySource;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final BandwidthService bandwidthService;
    private final DeviceCacheManager deviceCacheManager;
    /**
     * Built around deviceCacheManager in the constructor.
     */
    private final DeviceCacheManagerAsync deviceCacheManagerAsync;
    private final StatusMessageManager statusMessageManager;
    private final QoSReportStatusManager qosReportStatusManager;
    private final ShowCommandManager showCommandManager;
    private final ClientMibViewerController mibViewerController;

    /**
     * Set after construction through setAnimationController. It is null before then.
     */
    private AnimationController animationController;
    /**
     * Set after construction through setNFHistoricalController. It is null before then.
     */
    private NFHistoricalController nfHistoricalController;

    private final LoginSettingsManager loginSettingsManager;
    /**
     * Built around loginSettingsManager in the constructor.
     */
    private final LoginSettingsManagerAsync loginSettingsManagerAsync;

    /**
     * Filled by setQoSController and read by getQosController. The two method names use different
     * capitalisation for the same field.
     */
    private QoSController qosController;
    /**
     * Filled by setRoutingController. It is null until that call.
     */
    private RoutingController routingController;
    /**
     * Filled by setDataManagementJobController. It is null until that call.
     */
    private DataManagementJobController dataManagementJobController;
    /**
     * Declared non-final, but in this class only the constructor assigns it, from the
     * cspsystemTopology parameter, and no setter writes it.
     */
    private CSPSystemTopologyLayout cspSystemTopology;
    /**
     * Filled by setSystemTopologyLayoutPersister, the one setter declared through the interface.
     * It is null until that setter runs.
     */
    private SystemTopologyLayoutPersister systemTopologyLayoutPersistor;

    private final UserAccountManager userAccountManager;
    /**
     * Built around userAccountManager in the constructor.
     */
    private final UserAccountManagerAsync userAccountManagerAsync;

    private final CurrentUserManager currentUserManager;
    /**
     * Built around currentUserManager in the constructor.
     */
    private final CurrentUserManagerAsync currentUserManagerAsync;

    private final CSPGnoImageCache cspGnoImageCache;

    private final SessionSettingsManager sessionSettingsManager;
    /**
     * Built around sessionSettingsManager in the constructor.
     */
    private final SessionSettingsManagerAsync sessionSettingsManagerAsync;

    private final AppVersionManager appVersionManager;
    private final DnsSettingsManager dnsSettingsManager;
    /**
     * Built around dnsSettingsManager in the constructor.
     */
    private final DnsSettingsManagerAsync dnsSettingsManagerAsync;
    private final CSPAdvisoryManager advisoryManager;
    private final AlertSource inAppAlertSource;
    /**
     * Built around inAppAlertSource using the AlertSource and AlertSourceAsync interface types.
     */
    private final AlertSourceAsync inAppAlertSourceAsync;
    private final InAppAlertController inAppAlertController;
    private final IpslaDashboardDataController ipslaDashboardDataController;
    private final CSPIpslaReportService cspIpslaReportService;
    private final CSPNetFlowReportService cspNetFlowReportService;
    private final CSPQosReportService cspQosReportService;
    private final CSPRoutingReportService cspRoutingReportService;
    private final NFSystemDashboardService nfSystemDashboardService;
    private final AlertsDashboardService alertsDashboardService;
    private final RoutingNeighborService routingNeighborService;
    private final QosQueryEngine qosQueryEngine;
    /**
     * Built around qosQueryEngine in the constructor.
     */
    private final QosQueryEngineAsync qosQueryEngineAsync;
    private final MsiEndpointService msiEndpointService;
    /**
     * Built around msiEndpointService in the constructor.
     */
    private final MsiEndpointServiceAsync msiEndpointServiceAsync;

    private final CSPReportManager reportManager;
    private final CSPReportScheduler reportScheduler;

    private final CurrentUserWidgetDashboardService widgetDashboardService;
    /**
     * Built around widgetDashboardService using the CurrentUserWidgetDashboardService interfaces.
     */
    private final CurrentUserWidgetDashboardServiceAsync widgetDashboardServiceAsync;
    private final LanReportService lanReportService;
    /**
     * Built around lanReportService in the constructor.
     */
    private final LanReportServiceAsync lanReportServiceAsync;
    private final LanService lanService;
    /**
     * Built around lanService. LanController also receives this same proxy.
     */
    private final LanServiceAsync lanServiceAsync;
    private final LanResolverService lanResolverService;
    /**
     * Built around lanResolverService. LanController gets the synchronous lanResolverService, not
     * this proxy.
     */
    private final LanResolverServiceAsync lanResolverServiceAsync;
    private final LanStpService lanStpService;
    /**
     * Built around lanStpService in the constructor.
     */
    private final LanStpServiceAsync lanStpServiceAsync;
    /**
     * Constructed here rather than injected. It is the only place the constructor's CamelContext
     * and receiver arguments end up.
     */
    private final LanController lanController;

    private final CSPColorsService colorsService;

    private final RoutingService routingService;
    private final AlertStoreService alertStoreService;
    /**
     * Built around alertStoreService. It is the last proxy the constructor creates.
     */
    private final AlertStoreServiceAsync alertStoreServiceAsync;
    private final VsomServerService vsomService;
    /**
     * Built around vsomService in the constructor.
     */
    private final VsomServerServiceAsync vsomServiceAsync;
    private final NodeManager nodeManager;
    private final RemotePropertiesService remotePropertiesService;
    private final IwanSemanticsService iwanSemanticsService;

    /**
     * Holds the clientStreamReceiver argument. The constructor also takes a separate receiver of
     * the same type, which goes only to LanController, and nothing here makes the two the same
     * object.
     */
    private final ClientStreamReceiver clientStreamReceiver;
    /**
     * Its key and value types must match both the constructor parameter and
     * getApplicationGroupPropertiesService, which returns the reference unchanged.
     */
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupPropertiesService;

    private final CapabilityAccessService capabilityAccessService;


    /**
     * Assigned near the end of the constructor, after the proxies, rather than with the other
     * stored arguments.
     */
    private final ClientToServerRttService clientToServerRttService;

    /**
     * Created by the constructor from sdfConfigManager, historicalDeviceInfoService,
     * userDefinedEntityProperties and groupService, so each ClientServicesImpl has its own
     * evaluator.
     */
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final CapacityService capacityService;

    /**
     * Runs in fixed phases: null checks, storing the arguments, taking the two executors, building
     * the proxies, creating LanController, storing clientToServerRttService and creating the
     * FlexFilterEvaluator. The parameters are positional, and receiver and clientStreamReceiver
     * share a type, so swapping those two still compiles. context and receiver are used only to
     * create LanController and are not kept in fields.
     */
    public ClientServicesImpl(final CamelContext context,
                              final ClientStreamReceiver receiver,
                              final ClientSettings clientSettings,
                              final LoginService loginService,
                              final TimeService timeService,
                              final ClientPreferences clientPreferences,
                              final FileLocations fileLocations,
                              final ThreadManager threadManager,
                              final ClientSessionInfo clientSessionInfo,
                              final ClientActions clientActions,
                              final QoSClientActions qosClientActions,
                              final NFClientActions nfClientActions,
                              final AddDeviceClientActions addDeviceClientActions,
                              final FlowClientActions flowClientActions,
                              final RoutingClientActions routingClientActions,
                              final IpslaClientActions ipslaClientActions,
                              final LanClientActions lanClientActions,
                              final HierarchyMonitorModel hierarchyModel,
                              final ClientGroupService groupService,
                              final ClientLicensePropertiesService clientLicensePropertiesService,
                              final CSPSdfConfigManager sdfConfigManager,
                              final ConnectionSettingsManager connectionSettingsManager,
                              final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager,
                              final ClientDeviceConfigManager deviceConfigManager,
                              final DiscoveryManager discoveryManager,
                              final MediatraceManager mediatraceManager,
                              final LanDetailedPollingManager lanDetailedPollingManager,
                              final ConfigModelCache configModelCache,
                              final CSPAnnotationManager annotationManager,
                              final IpAddressProperties ipAddressProperties,
                              final UserDefinedEntityProperties userDefinedEntityProperties,
                              final QosChartDataControllerImpl qosChartDataController,
                              final QosDestinationReportDataControllerImpl qosDestnationReportDataController,
                              final QosClassChartDataControllerImpl qosClassChartDataController,
                              final NFDisplayFilterClientManager nfDisplayFilterManager,
                              final NFViewSettingsManager nfViewSettingsManager,
                              final DeviceDataControllerImpl deviceDataController,
                              final IpslaChartDataControllerImpl ipslaChartDataController,
                              final MiscPollingChartDataControllerImpl miscPollingChartDataController,
                              final ForwardingTableManager forwardingTableManager,
                              final RoutingManager routingManager,
                              final RouteFilterSettingsManager routeFilterSettingsManager,
                              final AdvisorySourceAsync advisorySource,
                              final IpslaManager ipslaManager,
                              final IpSlaSystemTestClientManager ipSlaSystemTestManager,
                              final HistoricalDeviceInfoService historicalDeviceInfoService,
                              final BandwidthService bandwidthService,
                              final DeviceCacheManager deviceCacheManager,
                              final FlowColorMappingManager flowColorMappingManager,
                              final PortAssignmentsManager portAssignmentsManager,
                              final CustomApplicationsManager customApplicationsManager,
                              final CustomApplicationResolver customApplicationResolver,
                              final ClientNbarPortManager nbarPortManager,
                              final FlowCollectorBufferStatusManagerService flowCollectorBufferStatusManager,
                              final CSPAlertsManager alertsManager,
                              final AppMailerService appMailer,
                              final DataManagementService derbySampleBaseManager,
                              final StatusMessageManager statusMessageManager,
                              final QoSReportStatusManager qosReportStatusManager,
                              final SnmpDataRetriever snmpDataRetriever,
                              final LoginSettingsManager loginSettingsManager,
                              final ShowCommandManager showCommandManager,
                              final UserAccountManager userAccountManager,
                              final CurrentUserManager currentUserManager,
                              final CSPSystemTopologyLayout cspsystemTopology,
                              final CSPGnoImageCache cspGnoImageCache,
                              final SessionSettingsManager sessionSettingsManager,
                              final ClientMibViewerController mibViewerController,
                              final AppVersionManager appVersionManager,
                              final DnsSettingsManager dnsSettingsManager,
                              final CSPAdvisoryManager advisoryManager,
                              final AlertSource inAppAlertSource,
                              final InAppAlertController inAppAlertController,
                              final IpslaDashboardDataController ipslaDashboardDataController,
                              final CSPIpslaReportService cspIpslaReportService,
                              final CSPNetFlowReportService cspNetFlowReportService,
                              final CSPQosReportService cspQosReportService,
                              final CSPRoutingReportService cspRoutingReportService,
                              final NFSystemDashboardService nfSystemDashboardService,
                              final AlertsDashboardService alertsDashboardService,
                              final RoutingNeighborService routingNeighborService,
                              final QosQueryEngine qosQueryEngine,
                              final CSPReportManager reportManager,
                              final CSPReportScheduler reportScheduler,
                              final CurrentUserWidgetDashboardService widgetDashboardService,
                              final LanReportService lanReportService,
                              final LanService lanService,
                              final LanResolverService lanResolverService,
                              final LanStpService lanStpService,
                              final CSPColorsService colorsService,
                              final RoutingService routingService,
                              final MsiEndpointService msiEndpointService,
                              final AlertStoreService alertStoreService,
                              final VsomServerService vsomService,
                              final NodeManager nodeManager,
                              final RemotePropertiesService remotePropertiesService,
                              final IwanSemanticsService iwanSemanticsService,
                              final ClientStreamReceiver clientStreamReceiver,
                              final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupPropertiesService,
                              final CapabilityAccessService capabilityAccessService,
                              final ClientToServerRttService clientToServerRttService,
                              final CapacityService capacityService) {
        // Every check runs before any field is assigned, and the first null found throws
        // IllegalArgumentException, so later arguments are not examined. For example, if
        // loginService and timeService are both null, only the loginService message is reported.
        if (clientSettings == null) {
            throw new IllegalArgumentException("clientSettings is null");
        }

        if (loginService == null) {
            throw new IllegalArgumentException("loginService is null");
        }

        if (timeService == null) {
            throw new IllegalArgumentException("timeService is null");
        }

        if (clientPreferences == null) {
            throw new IllegalArgumentException("clientPreferences is null");
        }

        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }

        // Checked even though the proxies below get their executor from ThreadManagement rather
        // than from this manager.
        if (threadManager == null) {
            throw new IllegalArgumentException("threadManager is null");
        }

        if (clientSessionInfo == null) {
            throw new IllegalArgumentException("clientSessionInfo is null");
        }

        if (clientActions == null) {
            throw new IllegalArgumentException("clientActions is null");
        }

        if (qosClientActions == null) {
            throw new IllegalArgumentException("qosClientActions is null");
        }

        if (nfClientActions == null) {
            throw new IllegalArgumentException("nfClientActions is null");
        }

        if (addDeviceClientActions == null) {
            throw new IllegalArgumentException("addDeviceClientActions is null");
        }

        if (flowClientActions == null) {
            throw new IllegalArgumentException("flowClientActions is null");
        }

        if (routingClientActions == null) {
            throw new IllegalArgumentException("routingClientActions is null");
        }

        if (ipslaClientActions == null) {
            throw new IllegalArgumentException("ipslaClientActions is null");
        }

        if (lanClientActions == null) {
            throw new IllegalArgumentException("lanClientActions is null");
        }

        if (hierarchyModel == null) {
            throw new IllegalArgumentException("hierarchyModel is null");
        }

        if (groupService == null) {
            throw new IllegalArgumentException("license properties is null");
        }

        if (clientLicensePropertiesService == null) {
            throw new IllegalArgumentException("licenseFeatures is null");
        }

        if (sdfConfigManager == null) {
            throw new IllegalArgumentException("sdfConfigManager is null");
        }

        // This service and every other one later wrapped by AsyncProxy pass a null check in this
        // block, so no proxy is ever built around a null target.
        if (connectionSettingsManager == null) {
            throw new IllegalArgumentException("connectionSettingsManager is null");
        }

        if (currentUserConnectionSettingsManager == null) {
            throw new IllegalArgumentException("currentUserConnectionSettingsManager is null");
        }

        if (deviceConfigManager == null) {
            throw new IllegalArgumentException("deviceConfigManager is null");
        }

        if (discoveryManager == null) {
            throw new IllegalArgumentException("discoveryManager is null");
        }

        if (mediatraceManager == null) {
            throw new IllegalArgumentException("mediatraceManager is null");
        }

        if (lanDetailedPollingManager == null) {
            throw new IllegalArgumentException("lanDetailedPollingManager is null");
        }

        if (configModelCache == null) {
            throw new IllegalArgumentException("configModelCache is null");
        }

        if (annotationManager == null) {
            throw new IllegalArgumentException("annotationManager is null");
        }

        if (ipAddressProperties == null) {
            throw new IllegalArgumentException("ipAddressProperties is null");
        }

        if (userDefinedEntityProperties == null) {
            throw new IllegalArgumentException("userDefinedEntityProperties is null");
        }

        if (qosChartDataController == null) {
            throw new IllegalArgumentException("qosChartDataController is null");
        }

        if (qosDestnationReportDataController == null) {
            throw new IllegalArgumentException("qosChartDataController is null");
        }

        if (qosClassChartDataController == null) {
            throw new IllegalArgumentException("qosClassChartDataController is null");
        }

        if (nfDisplayFilterManager == null) {
            throw new IllegalArgumentException("nfDisplayFilterManager is null");
        }

        if (nfViewSettingsManager == null) {
            throw new IllegalArgumentException("nfViewSettingsManager is null");
        }

        if (deviceDataController == null) {
            throw new IllegalArgumentException("deviceDataController is null");
        }

        if (ipslaChartDataController == null) {
            throw new IllegalArgumentException("ipslaChartDataController is null");
        }

        if (forwardingTableManager == null) {
            throw new IllegalArgumentException("forwardingTableManager is null");
        }

        if (routingManager == null) {
            throw new IllegalArgumentException("routingManager is null");
        }

        if (routeFilterSettingsManager == null) {
            throw new IllegalArgumentException("routeFilterSettingsManager is null");
        }

        // The asynchronous advisory source is checked like the synchronous services because it is
        // stored and returned as-is, with no proxy to build.
        if (advisorySource == null) {
            throw new IllegalArgumentException("advisorySource is null");
        }

        if (ipslaManager == null) {
            throw new IllegalArgumentException("ipslaManager is null");
        }

        if (ipSlaSystemTestManager == null) {
            throw new IllegalArgumentException("ipSlaSystemTestManager is null");
        }

        if (historicalDeviceInfoService == null) {
            throw new IllegalArgumentException("historicalDeviceInfoService is null");
        }

        if (bandwidthService == null) {
            throw new IllegalArgumentException("bandwidthService is null");
        }

        if (deviceCacheManager == null) {
            throw new IllegalArgumentException("deviceCacheManager is null");
        }

        if (flowColorMappingManager == null) {
            throw new IllegalArgumentException("flowColorMappingManager is null");
        }

        if (portAssignmentsManager == null) {
            throw new IllegalArgumentException("portAssignmentsManager is null");
        }

        if (customApplicationsManager == null) {
            throw new IllegalArgumentException("customApplicationsManager is null");
        }

        if (customApplicationResolver == null) {
            throw new IllegalArgumentException("customApplicationResolver is null");
        }

        if (nbarPortManager == null) {
            throw new IllegalArgumentException("nbarPortManager is null");
        }

        if (flowCollectorBufferStatusManager == null) {
            throw new IllegalArgumentException("flowCollectorBufferStatusManager is null");
        }

        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }

        if (appMailer == null) {
            throw new IllegalArgumentException("appMailer is null");
        }

        if (derbySampleBaseManager == null) {
            throw new IllegalArgumentException("derbySampleBaseManager is null");
        }

        if (statusMessageManager == null) {
            throw new IllegalArgumentException("statusMessageManager is null");
        }

        if (qosReportStatusManager == null) {
            throw new IllegalArgumentException("qosReportStatusManager is null");
        }

        if (snmpDataRetriever == null) {
            throw new IllegalArgumentException("snmpDataReriever is null");
        }

        if (loginSettingsManager == null) {
            throw new IllegalArgumentException("loginSettingsManager is null");
        }

        if (showCommandManager == null) {
            throw new IllegalArgumentException("showCommandManager is null");
        }

        if (userAccountManager == null) {
            throw new IllegalArgumentException("userAccountManager is null");
        }

        if (mibViewerController == null) {
            throw new IllegalArgumentException("mibViewerController is null");
        }

        if (currentUserManager == null) {
            throw new IllegalArgumentException("currentUserManager is null");
        }

        if (cspGnoImageCache == null) {
            throw new IllegalArgumentException("CSPGnoImageCache is null");
        }

        if (sessionSettingsManager == null) {
            throw new IllegalArgumentException("sessionSettingsManager is null");
        }

        if (appVersionManager == null) {
            throw new IllegalArgumentException("appVersionManager is null");
        }

        if (dnsSettingsManager == null) {
            throw new IllegalArgumentException("dnsSettingsManager is null");
        }

        if (advisoryManager == null) {
            throw new IllegalArgumentException("advisoryManager is null");
        }

        if (inAppAlertSource == null) {
            throw new IllegalArgumentException("inAppAlertSource is null");
        }

        if (inAppAlertController == null) {
            throw new IllegalArgumentException("inAppAlertController is null");
        }

        if (ipslaDashboardDataController == null) {
            throw new IllegalArgumentException("ipsla dashboard data controller is null");
        }

        if (cspIpslaReportService == null) {
            throw new IllegalArgumentException("ipsla report service is null");
        }

        if (cspNetFlowReportService == null) {
            throw new IllegalArgumentException("netflow report service is null");
        }

        if (cspQosReportService == null) {
            throw new IllegalArgumentException("qos report service is null");
        }

        if (cspRoutingReportService == null) {
            throw new IllegalArgumentException("qos report service is null");
        }

        if (nfSystemDashboardService == null) {
            throw new IllegalArgumentException("netflow system dashboard service is null");
        }

        if (alertsDashboardService == null) {
            throw new IllegalArgumentException("alerts dashboard service is null");
        }

        if (routingNeighborService == null) {
            throw new IllegalArgumentException("routing neighbor service is null");
        }

        if (qosQueryEngine == null) {
            throw new IllegalArgumentException("qos gadget service is null");
        }

        if (reportManager == null) {
            throw new IllegalArgumentException("report manager service is null");
        }

        if (reportScheduler == null) {
            throw new IllegalArgumentException("report scheduler service is null");
        }

        if (widgetDashboardService == null) {
            throw new IllegalArgumentException("widget dashboard service is null");
        }

        if (lanReportService == null) {
            throw new IllegalArgumentException("lan report service is null");
        }

        if (lanService == null) {
            throw new IllegalArgumentException("lanService is null");
        }

        if (lanResolverService == null) {
            throw new IllegalArgumentException("lanResolverService is null");
        }

        if (lanStpService == null) {
            throw new IllegalArgumentException("lanStpService is null");
        }

        if (colorsService == null) {
            throw new IllegalArgumentException("colorsService is null");
        }

        if (routingService == null) {
            throw new IllegalArgumentException("routingService is null");
        }

        if (msiEndpointService == null) {
            throw new IllegalArgumentException("msiEndpointService is null");
        }

        if (alertStoreService == null) {
            throw new IllegalArgumentException("epicAlertStoreService is null");
        }

        if (vsomService == null) {
            throw new IllegalArgumentException("vsomService is null");
        }

        if (nodeManager == null) {
            throw new IllegalArgumentException("nodeManager is null");
        }

        if (remotePropertiesService == null) {
            throw new IllegalArgumentException("remotePropertiesService cannot be null");
        }

        // This checks the clientStreamReceiver argument that is stored in a field and returned by
        // getClientStreamReceiver.
        if (clientStreamReceiver == null) {
            throw new IllegalArgumentException("clientStreamReceiver is null");
        }

        if (applicationGroupPropertiesService == null) {
            throw new IllegalArgumentException("applicationGroupPropertiesService is null");
        }

        if (capabilityAccessService == null) {
            throw new IllegalArgumentException("capabilityAccessService is null");
        }

        if (iwanSemanticsService == null) {
            throw new IllegalArgumentException("iwanSemanticsService is null");
        }

        // The check sits with the others, so this service is known to be non-null by the time it
        // is assigned after the proxies.
        if (clientToServerRttService == null) {
            throw new IllegalArgumentException("clientToServerRttService is null");
        }

        // Last check. Once it passes, the assignments below cannot throw, because they only copy
        // references.
        if (capacityService == null) {
            throw new IllegalArgumentException("capacityService is null");
        }

        // Assignments begin only after all checks pass. Their order has no effect, because none of
        // these lines reads another field.
        this.clientSettings = clientSettings;
        this.loginService = loginService;
        this.timeService = timeService;
        this.clientPreferences = clientPreferences;
        this.fileLocations = fileLocations;
        this.threadManager = threadManager;
        this.clientSessionInfo = clientSessionInfo;
        this.clientActions = clientActions;
        this.qosClientActions = qosClientActions;
        this.nfClientActions = nfClientActions;
        this.addDeviceClientActions = addDeviceClientActions;
        this.flowClientActions = flowClientActions;
        this.routingClientActions = routingClientActions;
        this.ipslaClientActions = ipslaClientActions;
        this.lanClientActions = lanClientActions;
        this.hierarchyModel = hierarchyModel;
        this.groupService = groupService;
        this.clientLicensePropertiesService = clientLicensePropertiesService;
        this.sdfConfigManager = sdfConfigManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.currentUserConnectionSettingsManager = currentUserConnectionSettingsManager;
        this.deviceConfigManager = deviceConfigManager;
        this.discoveryManager = discoveryManager;
        this.mediatraceManager = mediatraceManager;
        this.lanDetailedPollingManager = lanDetailedPollingManager;
        this.configModelCache = configModelCache;
        this.annotationManager = annotationManager;
        this.ipAddressProperties = ipAddressProperties;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.qosChartDataController = qosChartDataController;
        // Copies the qosDestnationReportDataController parameter into the correctly spelled field.
        this.qosDestinationReportDataController = qosDestnationReportDataController;
        this.qosClassChartDataController = qosClassChartDataController;
        this.deviceDataController = deviceDataController;
        this.ipslaChartDataController = ipslaChartDataController;
        this.miscPollingChartDataController = miscPollingChartDataController;
        this.nfDisplayFilterManager = nfDisplayFilterManager;
        this.nfViewSettingsManager = nfViewSettingsManager;
        this.forwardingTableManager = forwardingTableManager;
        this.routingManager = routingManager;
        this.routeFilterSettingsManager = routeFilterSettingsManager;
        this.ipslaManager = ipslaManager;
        this.ipSlaSystemTestManager = ipSlaSystemTestManager;
        this.advisorySource = advisorySource;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.bandwidthService = bandwidthService;
        this.deviceCacheManager = deviceCacheManager;
        this.flowColorMappingManager = flowColorMappingManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.customApplicationsManager = customApplicationsManager;
        this.customApplicationResolver = customApplicationResolver;
        this.nbarPortManager = nbarPortManager;
        this.flowCollectorBufferStatusManager = flowCollectorBufferStatusManager;
        this.alertsManager = alertsManager;
        this.appMailer = appMailer;
        this.derbySampleBaseManager = derbySampleBaseManager;
        this.statusMessageManager = statusMessageManager;
        this.qosReportStatusManager = qosReportStatusManager;
        this.snmpDataRetriever = snmpDataRetriever;
        this.loginSettingsManager = loginSettingsManager;
        this.showCommandManager = showCommandManager;
        this.userAccountManager = userAccountManager;
        this.currentUserManager = currentUserManager;
        this.mibViewerController = mibViewerController;
        // Copies the cspsystemTopology parameter, whose casing differs from the field.
        this.cspSystemTopology = cspsystemTopology;
        this.cspGnoImageCache = cspGnoImageCache;
        this.sessionSettingsManager = sessionSettingsManager;
        this.appVersionManager = appVersionManager;
        this.dnsSettingsManager = dnsSettingsManager;
        this.advisoryManager = advisoryManager;
        this.inAppAlertSource = inAppAlertSource;
        this.inAppAlertController = inAppAlertController;
        this.ipslaDashboardDataController = ipslaDashboardDataController;
        this.cspIpslaReportService = cspIpslaReportService;
        this.cspNetFlowReportService = cspNetFlowReportService;
        this.cspQosReportService = cspQosReportService;
        this.cspRoutingReportService = cspRoutingReportService;
        this.nfSystemDashboardService = nfSystemDashboardService;
        this.alertsDashboardService = alertsDashboardService;
        this.routingNeighborService = routingNeighborService;
        this.qosQueryEngine = qosQueryEngine;
        this.msiEndpointService = msiEndpointService;
        this.reportManager = reportManager;
        this.reportScheduler = reportScheduler;
        this.widgetDashboardService = widgetDashboardService;
        this.lanReportService = lanReportService;
        this.lanService = lanService;
        this.lanResolverService = lanResolverService;
        this.lanStpService = lanStpService;
        this.colorsService = colorsService;
        this.routingService = routingService;
        this.alertStoreService = alertStoreService;
        this.vsomService = vsomService;
        this.nodeManager = nodeManager;
        this.remotePropertiesService = remotePropertiesService;
        this.iwanSemanticsService = iwanSemanticsService;
        this.clientStreamReceiver = clientStreamReceiver;
        this.applicationGroupPropertiesService = applicationGroupPropertiesService;
        this.capabilityAccessService = capabilityAccessService;
        this.capacityService = capacityService;

        // Fetched once and passed to every proxy below, so asynchronous calls from all facades go
        // through this single Executor instance.
        final Executor invocationExecutor = ThreadManagement.getSharedExecutorService();
        // SerialExecutors.EDT_EXECUTOR is passed as the callback executor to every proxy, so
        // callbacks from all facades share this one serial executor.
        final SerialExecutor callbackExecutor = SerialExecutors.EDT_EXECUTOR;

        // AsyncProxy.createProxy takes the target object, its synchronous interface type, the
        // asynchronous interface type, then the invocation and callback executors. The result is
        // assigned to the matching asynchronous field. Each later proxy repeats this pattern.
        this.connectionSettingsManagerAsync = AsyncProxy.createProxy(connectionSettingsManager,
                ConnectionSettingsManager.class, ConnectionSettingsManagerAsync.class, invocationExecutor,
                callbackExecutor);

        this.mediatraceManagerAsync = AsyncProxy.createProxy(mediatraceManager, MediatraceManager.class,
                MediatraceManagerAsync.class, invocationExecutor, callbackExecutor);

        this.lanDetailedPollingManagerAsync = AsyncProxy.createProxy(lanDetailedPollingManager,
                LanDetailedPollingManager.class, LanDetailedPollingManagerAsync.class, invocationExecutor,
                callbackExecutor);

        this.discoveryManagerAsync = AsyncProxy.createProxy(discoveryManager, DiscoveryManager.class,
                DiscoveryManagerAsync.class, invocationExecutor, callbackExecutor);

        // The synchronous type passed here is ClientDeviceConfigManager, which is also the
        // declared type of deviceConfigManager.
        this.deviceConfigManagerAsync = AsyncProxy.createProxy(deviceConfigManager, ClientDeviceConfigManager.class,
                ClientDeviceConfigManagerAsync.class, invocationExecutor, callbackExecutor);

        this.deviceCacheManagerAsync = AsyncProxy.createProxy(deviceCacheManager, DeviceCacheManager.class,
                DeviceCacheManagerAsync.class, invocationExecutor, callbackExecutor);

        this.currentUserConnectionSettingsManagerAsync = AsyncProxy.createProxy(currentUserConnectionSettingsManager,
                CurrentUserConnectionSettingsManager.class, CurrentUserConnectionSettingsManagerAsync.class,
                invocationExecutor, callbackExecutor);

        this.loginSettingsManagerAsync = AsyncProxy.createProxy(loginSettingsManager, LoginSettingsManager.class,
                LoginSettingsManagerAsync.class, invocationExecutor, callbackExecutor);

        this.userAccountManagerAsync = AsyncProxy.createProxy(userAccountManager, UserAccountManager.class,
                UserAccountManagerAsync.class, invocationExecutor, callbackExecutor);

        this.currentUserManagerAsync = AsyncProxy.createProxy(currentUserManager, CurrentUserManager.class,
                CurrentUserManagerAsync.class, invocationExecutor, callbackExecutor);

        this.sessionSettingsManagerAsync = AsyncProxy.createProxy(sessionSettingsManager, SessionSettingsManager.class,
                SessionSettingsManagerAsync.class, invocationExecutor, callbackExecutor);

        this.dnsSettingsManagerAsync = AsyncProxy.createProxy(dnsSettingsManager, DnsSettingsManager.class,
                DnsSettingsManagerAsync.class, invocationExecutor, callbackExecutor);

        // The interface pair is AlertSource and AlertSourceAsync, even though the field names say
        // inAppAlertSource.
        this.inAppAlertSourceAsync = AsyncProxy.createProxy(inAppAlertSource, AlertSource.class,
                AlertSourceAsync.class, invocationExecutor, callbackExecutor);

        this.qosQueryEngineAsync = AsyncProxy.createProxy(qosQueryEngine, QosQueryEngine.class,
                QosQueryEngineAsync.class, invocationExecutor, callbackExecutor);

        this.msiEndpointServiceAsync = AsyncProxy.createProxy(msiEndpointService, MsiEndpointService.class,
                MsiEndpointServiceAsync.class, invocationExecutor, callbackExecutor);

        this.vsomServiceAsync = AsyncProxy.createProxy(vsomService, VsomServerService.class,
                VsomServerServiceAsync.class, invocationExecutor, callbackExecutor);

        this.widgetDashboardServiceAsync = AsyncProxy.createProxy(widgetDashboardService,
                CurrentUserWidgetDashboardService.class, CurrentUserWidgetDashboardServiceAsync.class,
                invocationExecutor, callbackExecutor);

        this.lanReportServiceAsync = AsyncProxy.createProxy(lanReportService, LanReportService.class,
                LanReportServiceAsync.class, invocationExecutor, callbackExecutor);

        // Must be created before LanController below, which reads lanServiceAsync by simple name.
        // The compiler rejects reading this blank final field before it is definitely assigned.
        this.lanServiceAsync = AsyncProxy.createProxy(lanService, LanService.class,
                LanServiceAsync.class, invocationExecutor, callbackExecutor);

        this.lanResolverServiceAsync = AsyncProxy.createProxy(lanResolverService, LanResolverService.class, LanResolverServiceAsync.class,
                invocationExecutor, callbackExecutor);

        this.lanStpServiceAsync = AsyncProxy.createProxy(lanStpService, LanStpService.class, LanStpServiceAsync.class,
                invocationExecutor, callbackExecutor);

        // Receives the lanService field, the lanServiceAsync proxy just built, the synchronous
        // lanResolverService, the receiver argument and the CamelContext. This is the only use of
        // context and receiver in the class.
        this.lanController = new LanController(this.lanService, lanServiceAsync, lanResolverService, receiver, context);

        // Created after LanController. Its position among the proxies does not matter, because it
        // depends only on alertStoreService and the two executors.
        this.alertStoreServiceAsync = AsyncProxy.createProxy(alertStoreService,
                AlertStoreService.class, AlertStoreServiceAsync.class,
                invocationExecutor, callbackExecutor);


        // Stored after the proxies. Any position after the null checks would work, but the final
        // field must still be assigned before the constructor ends.
        this.clientToServerRttService = clientToServerRttService;

        // All four inputs passed their null checks above. The evaluator is built once here, and
        // getFlexFilterEvaluator returns that same instance every time.
        this.flexFilterEvaluator = new FlexFilterEvaluator(sdfConfigManager, historicalDeviceInfoService, userDefinedEntityProperties, groupService);
    }

    /**
     * Getters from here down return stored references with no copy, null check or lazy creation.
     * Repeated calls give the same object, except for fields a setter has since replaced.
     */
    @Override
    public LoginService getLoginService() {
        return this.loginService;
    }

    @Override
    public TimeService getTimeService() {
        return this.timeService;
    }

    @Override
    public ClientSettings getClientSettings() {
        return this.clientSettings;
    }

    @Override
    public ClientPreferences getClientPreferences() {
        return this.clientPreferences;
    }

    @Override
    public FileLocations getFileLocations() {
        return this.fileLocations;
    }

    @Override
    public ThreadManager getThreadManager() {
        return this.threadManager;
    }

    @Override
    public ClientSessionInfo getClientSessionInfo() {
        return this.clientSessionInfo;
    }

    @Override
    public ClientActions getClientActions() {
        return this.clientActions;
    }

    @Override
    public QoSClientActions getQoSClientActions() {
        return this.qosClientActions;
    }

    @Override
    public NFClientActions getNFClientActions() {
        return this.nfClientActions;
    }

    @Override
    public AddDeviceClientActions getAddDeviceClientActions() {
        return this.addDeviceClientActions;
    }

    @Override
    public FlowClientActions getFlowClientActions() {
        return this.flowClientActions;
    }

    @Override
    public RoutingClientActions getRoutingClientActions() {
        return this.routingClientActions;
    }

    @Override
    public IpslaClientActions getIpslaClientActions() {
        return this.ipslaClientActions;
    }

    @Override
    public LanClientActions getLanClientActions() {
        return this.lanClientActions;
    }

    @Override
    public HierarchyMonitorModel getHierarchyMonitorModel() {
        return this.hierarchyModel;
    }

    @Override
    public ClientGroupService getGroupService() {
        return this.groupService;
    }

    @Override
    public ClientLicensePropertiesService getClientLicensePropertiesService() { return this.clientLicensePropertiesService; }

    @Override
    public CSPSdfConfigManager getSdfConfigManager() {
        return this.sdfConfigManager;
    }

    @Override
    public ConnectionSettingsManager getConnectionSettingsManager() {
        return this.connectionSettingsManager;
    }

    @Override
    public CurrentUserConnectionSettingsManager getCurrentUserConnectionSettingsManager() {
        return this.currentUserConnectionSettingsManager;
    }

    /**
     * Returns the proxy built around the same instance that
     * getCurrentUserConnectionSettingsManager returns.
     */
    @Override
    public CurrentUserConnectionSettingsManagerAsync getCurrentUserConnectionSettingsManagerAsync() {
        return this.currentUserConnectionSettingsManagerAsync;
    }

    /**
     * Returns the proxy built around the instance that getConnectionSettingsManager returns.
     */
    @Override
    public ConnectionSettingsManagerAsync getConnectionSettingsManagerAsync() {
        return this.connectionSettingsManagerAsync;
    }

    @Override
    public ClientDeviceConfigManager getDeviceConfigManager() {
        return this.deviceConfigManager;
    }

    /**
     * Returns the proxy built around the instance that getDeviceConfigManager returns.
     */
    @Override
    public ClientDeviceConfigManagerAsync getDeviceConfigManagerAsync() {
        return this.deviceConfigManagerAsync;
    }

    @Override
    public DiscoveryManager getDiscoveryManager() {
        return this.discoveryManager;
    }

    /**
     * Returns the proxy built around the instance that getDiscoveryManager returns.
     */
    @Override
    public DiscoveryManagerAsync getDiscoveryManagerAsync() {
        return this.discoveryManagerAsync;
    }

    @Override
    public MediatraceManager getMediatraceManager() {
        return this.mediatraceManager;
    }

    @Override
    public MediatraceManagerAsync getMediatraceManagerAsync() {
        // Returns the proxy built around the instance that getMediatraceManager returns.
        return this.mediatraceManagerAsync;
    }

    @Override
    public LanDetailedPollingManager getLanDetailedPollingManager() {
        return this.lanDetailedPollingManager;
    }

    @Override
    public LanDetailedPollingManagerAsync getLanDetailedPollingManagerAsync() {
        // Returns the proxy built around the instance that getLanDetailedPollingManager returns.
        return this.lanDetailedPollingManagerAsync;
    }

    @Override
    public ConfigModelCache getConfigModelCache() {
        return this.configModelCache;
    }

    @Override
    public CSPAnnotationManager getAnnotationManager() { return this.annotationManager; }

    @Override
    public IpAddressProperties getIpAddressProperties() { return this.ipAddressProperties; }

    @Override
    public UserDefinedEntityProperties getUserDefinedEntityProperties() { return this.userDefinedEntityProperties; }

    @Override
    public FlowColorMappingManager getFlowColorMappingManager() { return this.flowColorMappingManager; }

    @Override
    public FlowCollectorBufferStatusManagerService getFlowCollectorBufferStatusManager() { return this.flowCollectorBufferStatusManager; }

    @Override
    public AppMailerService getAppMailer() {
        return this.appMailer;
    }

    @Override
    public CSPAlertsManager getAlertsManager() {
        return this.alertsManager;
    }

    /**
     * Returns the derbySampleBaseManager field, the DataManagementService given to the
     * constructor.
     */
    @Override
    public DataManagementService getDataManagementService() {
        return this.derbySampleBaseManager;
    }

    @Override
    public PortAssignmentsManager getPortAssignmentsManager() {
        return this.portAssignmentsManager;
    }

    @Override
    public CustomApplicationsManager getCustomApplicationsManager() {
        return this.customApplicationsManager;
    }

    @Override
    public CustomApplicationResolver getCustomApplicationResolver() {
        return this.customApplicationResolver;
    }

    @Override
    public ClientNbarPortManager getNbarPortManager() {
        return this.nbarPortManager;
    }

    /**
     * Returns the concrete Impl type, so callers can reach methods not declared on any interface.
     */
    @Override
    public QosChartDataControllerImpl getQosChartDataController() {
        return this.qosChartDataController;
    }

    /**
     * Returns the controller passed in as qosDestnationReportDataController.
     */
    @Override
    public QosDestinationReportDataControllerImpl getQosDestinationReportDataController() {
        return this.qosDestinationReportDataController;
    }

    @Override
    public QosClassChartDataControllerImpl getQosClassChartDataController() {
        return this.qosClassChartDataController;
    }

    @Override
    public DeviceDataControllerImpl getDeviceDataController() {
        return this.deviceDataController;
    }

    @Override
    public IpslaChartDataControllerImpl getIpslaChartDataController() {
        return this.ipslaChartDataController;
    }

    @Override
    public MiscPollingChartDataControllerImpl getMiscPollingChartDataController() {
        return this.miscPollingChartDataController;
    }

    @Override
    public NFSystemDashboardService getNFSystemDashboardService() {
        return nfSystemDashboardService;
    }

    @Override
    public AlertsDashboardService getAlertsDashboardService() {
        return this.alertsDashboardService;
    }

    /**
     * Returns null until setNFControllerMediator has been called.
     */
    @Override
    public NFControllerMediator getNFControllerMediator() {
        return this.nfControllerMediator;
    }

    public void setNFControllerMediator(final NFControllerMediator nfControllerMediator) {
        this.nfControllerMediator = nfControllerMediator;
    }

    /**
     * Returns null until setNFSystemController has been called.
     */
    @Override
    public NFSystemController getNFSystemController() {
        return this.nfSystemController;
    }

    /**
     * Outside the interface like the other plain setters. It stores its argument without
     * validation, so null is accepted.
     */
    public void setNFSystemController(final NFSystemController nfSystemController) {
        this.nfSystemController = nfSystemController;
    }

    @Override
    public NFDisplayFilterClientManager getNFDisplayFilterManager() {
        return this.nfDisplayFilterManager;
    }

    @Override
    public NFViewSettingsManager getNFViewSettingsManager() {
        return this.nfViewSettingsManager;
    }

    @Override
    public ForwardingTableManager getForwardingTableManager() {
        return this.forwardingTableManager;
    }

    @Override
    public RoutingManager getRoutingManager() {
        return this.routingManager;
    }

    @Override
    public RouteFilterSettingsManager getRouteFilterSettingsManager() {
        return this.routeFilterSettingsManager;
    }

    /**
     * Returns the advisory source exactly as injected. It is already an AdvisorySourceAsync, so no
     * proxy sits in front of it.
     */
    @Override
    public AdvisorySourceAsync getAdvisorySource() {
        return this.advisorySource;
    }

    @Override
    public IpslaManager getIpslaManager() {
        return this.ipslaManager;
    }

    @Override
    public IpSlaSystemTestClientManager getIpSlaSystemTestManager() {
        return this.ipSlaSystemTestManager;
    }

    @Override
    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return this.historicalDeviceInfoService;
    }

    @Override
    public BandwidthService getBandwidthService() {
        return this.bandwidthService;
    }

    @Override
    public DeviceCacheManager getDeviceCacheManager() {
        return this.deviceCacheManager;
    }

    /**
     * Returns the proxy built around the instance that getDeviceCacheManager returns.
     */
    @Override
    public DeviceCacheManagerAsync getDeviceCacheManagerAsync() {
        return this.deviceCacheManagerAsync;
    }

    /**
     * Stores the controller without validation. getAnimationController returns null until this
     * runs.
     */
    public void setAnimationController(final AnimationController animationController) {
        this.animationController = animationController;
    }

    @Override
    public AnimationController getAnimationController() {
        return this.animationController;
    }

    /**
     * Stores the controller without validation. getNFHistoricalController reads it back.
     */
    public void setNFHistoricalController(final NFHistoricalController nfHistoricalController) {
        this.nfHistoricalController = nfHistoricalController;
    }

    /**
     * Writes the field read by getQosController. The setter and getter spell QoS differently.
     */
    public void setQoSController(final QoSController qosController) {
        this.qosController = qosController;
    }

    /**
     * Returns null until setQoSController has been called.
     */
    @Override
    public QoSController getQosController() {
        return this.qosController;
    }

    /**
     * Stores the controller without validation. Null is accepted and clears it.
     */
    public void setRoutingController(final RoutingController routingController) {
        this.routingController = routingController;
    }

    @Override
    public RoutingController getRoutingController() {
        return this.routingController;
    }

    /**
     * Stores the controller without validation. getDataManagementJobController reads it back.
     */
    public void setDataManagementJobController(final DataManagementJobController dataManagementJobController) {
        this.dataManagementJobController = dataManagementJobController;
    }

    @Override
    public DataManagementJobController getDataManagementJobController() {
        return this.dataManagementJobController;
    }

    /**
     * Returns null until setNFHistoricalController has been called.
     */
    @Override
    public NFHistoricalController getNFHistoricalController() {
        return this.nfHistoricalController;
    }

    @Override
    public StatusMessageManager getStatusMessageManager() {
        return this.statusMessageManager;
    }

    @Override
    public SnmpDataRetriever getSnmpDataRetriever() {
        return this.snmpDataRetriever;
    }

    @Override
    public LoginSettingsManager getLoginSettingsManager() {
        return  this.loginSettingsManager;
    }

    /**
     * Returns the proxy built around the instance that getLoginSettingsManager returns.
     */
    @Override
    public LoginSettingsManagerAsync getLoginSettingsManagerAsync() {
        return  this.loginSettingsManagerAsync;
    }

    @Override
    public UserAccountManager getUserAccountManager() {
        return this.userAccountManager;
    }

    /**
     * Returns the proxy built around the instance that getUserAccountManager returns.
     */
    @Override
    public UserAccountManagerAsync getUserAccountManagerAsync() {
        return this.userAccountManagerAsync;
    }

    @Override
    public ShowCommandManager getShowCommandManager() {
        return showCommandManager;
    }

    /**
     * Returns the layout supplied to the constructor. No setter in this class replaces it.
     */
    @Override
    public CSPSystemTopologyLayout getCSPSystemTopologyLayout() {
        return this.cspSystemTopology;
    }

    /**
     * The only setter here that the interface declares, and the only one that passes its argument
     * to ValidationUtils.checkNull before storing it. The other setters store whatever they
     * receive.
     */
    @Override
    public void setSystemTopologyLayoutPersister(final SystemTopologyLayoutPersister systemTopologyLayoutPersistor) {
        ValidationUtils.checkNull(systemTopologyLayoutPersistor);
        this.systemTopologyLayoutPersistor = systemTopologyLayoutPersistor;
    }


    @Override
    public ClientMibViewerController getMibViewerController() {
        return mibViewerController;
    }

    /**
     * Returns null until setSystemTopologyLayoutPersister has stored a persister.
     */
    @Override
    public SystemTopologyLayoutPersister getSystemTopologyLayoutPersister() {
        return this.systemTopologyLayoutPersistor;
    }

    @Override
    public CurrentUserManager getCurrentUserManager() {
        return this.currentUserManager;
    }

    /**
     * Returns the proxy built around the instance that getCurrentUserManager returns.
     */
    @Override
    public CurrentUserManagerAsync getCurrentUserManagerAsync() {
        return this.currentUserManagerAsync;
    }

    @Override
    public CSPGnoImageCache getGnoImageCache() {
        return this.cspGnoImageCache;
    }

    @Override
    public SessionSettingsManager getSessionSettingsManager() {
        return this.sessionSettingsManager;
    }

    /**
     * Returns the proxy built around the instance that getSessionSettingsManager returns.
     */
    @Override
    public SessionSettingsManagerAsync getSessionSettingsManagerAsync() {
        return this.sessionSettingsManagerAsync;
    }

    @Override
    public AppVersionManager getAppVersionManager() { return this.appVersionManager; }

    @Override
    public QoSReportStatusManager getQosReportStatusManager() {
        return this.qosReportStatusManager;
    }

    @Override
    public DnsSettingsManager getDnsSettingsManager() {
        return this.dnsSettingsManager;
    }

    /**
     * Returns the proxy built around the instance that getDnsSettingsManager returns.
     */
    @Override
    public DnsSettingsManagerAsync getDnsSettingsManagerAsync() {
        return this.dnsSettingsManagerAsync;
    }

    @Override
    public CSPAdvisoryManager getAdvisoryManager() {
        return this.advisoryManager;
    }

    @Override
    public AlertSource getInAppAlertSource() {
        return this.inAppAlertSource;
    }

    /**
     * Returns the proxy built around the instance that getInAppAlertSource returns.
     */
    @Override
    public AlertSourceAsync getInAppAlertSourceAsync() {
        return this.inAppAlertSourceAsync;
    }

    @Override
    public InAppAlertController getInAppAlertController() {
        return this.inAppAlertController;
    }

    @Override
    public IpslaDashboardDataController getIpslaDashboardDataController() {
        return this.ipslaDashboardDataController;
    }

    @Override
    public CSPIpslaReportService getCSPIpslaReportService() {
        return this.cspIpslaReportService;
    }

    @Override
    public CSPNetFlowReportService getCSPNetFlowReportService() {
        return this.cspNetFlowReportService;
    }

    @Override
    public CSPQosReportService getCSPQosReportService() {
        return this.cspQosReportService;
    }

    @Override
    public CSPRoutingReportService getCSPRoutingReportService() {
        return this.cspRoutingReportService;
    }

    @Override
    public RoutingNeighborService getRoutingNeighborService() {
        return this.routingNeighborService;
    }

    @Override
    public QosQueryEngine getQosQueryEngine() {
        return this.qosQueryEngine;
    }

    @Override
    public QosQueryEngineAsync getQosQueryEngineAsync() {
        // Returns the proxy built around the instance that getQosQueryEngine returns.
        return this.qosQueryEngineAsync;
    }

    @Override
    public CSPReportManager getReportManager() {
        return this.reportManager;
    }

    @Override
    public CSPReportScheduler getReportScheduler() {
        return this.reportScheduler;
    }

    @Override
    public CurrentUserWidgetDashboardService getWidgetDashboardService() {
        return this.widgetDashboardService;
    }

    /**
     * Returns the proxy built around the instance that getWidgetDashboardService returns.
     */
    @Override
    public CurrentUserWidgetDashboardServiceAsync getWidgetDashboardServiceAsync() {
        return this.widgetDashboardServiceAsync;
    }

    @Override
    public LanReportService getLanReportService() {
        return this.lanReportService;
    }

    /**
     * Returns the proxy built around the instance that getLanReportService returns.
     */
    @Override
    public LanReportServiceAsync getLanReportServiceAsync() {
        return this.lanReportServiceAsync;
    }

    @Override
    public LanService getLanService() {
        return this.lanService;
    }

    /**
     * Returns the same proxy that was passed to LanController at construction.
     */
    @Override
    public LanServiceAsync getLanServiceAsync() {
        return this.lanServiceAsync;
    }

    @Override
    public LanResolverService getLanResolverService() {
        return this.lanResolverService;
    }

    /**
     * Returns the resolver proxy. LanController itself holds the synchronous resolver instead.
     */
    @Override
    public LanResolverServiceAsync getLanResolverServiceAsync() {
        return this.lanResolverServiceAsync;
    }

    @Override
    public LanStpService getLanStpService() {
        return this.lanStpService;
    }

    /**
     * Returns the proxy built around the instance that getLanStpService returns.
     */
    @Override
    public LanStpServiceAsync getLanStpServiceAsync() {
        return this.lanStpServiceAsync;
    }

    /**
     * Returns the controller built in the constructor, the only holder of the CamelContext and
     * receiver arguments.
     */
    @Override
    public LanController getLanController() {
        return this.lanController;
    }

    @Override
    public CSPColorsService getCSPColorsService(){
        return this.colorsService;
    }

    @Override
    public RoutingService getRoutingService() {
        return this.routingService;
    }

    @Override
    public MsiEndpointService getMsiEndpointService() {
        return msiEndpointService;
    }

    @Override
    public MsiEndpointServiceAsync getMsiEndpointServiceAsync() {
        // Returns the proxy built around the instance that getMsiEndpointService returns.
        return msiEndpointServiceAsync;
    }

    @Override
    public AlertStoreService getAlertStoreService() {
        return alertStoreService;
    }

    @Override
    public AlertStoreServiceAsync getAlertStoreServiceAsync() {
        // Returns the proxy built around the instance that getAlertStoreService returns.
        return alertStoreServiceAsync;
    }

    @Override
    public VsomServerService getVsomService() {
        return this.vsomService;
    }

    @Override
    public VsomServerServiceAsync getVsomServiceAsync() {
        // Returns the proxy built around the instance that getVsomService returns.
        return this.vsomServiceAsync;
    }

    @Override
    public NodeManager getNodeManager() {
        return this.nodeManager;
    }

    @Override
    public RemotePropertiesService getRemotePropertiesService() {
        return remotePropertiesService;
    }

    /**
     * Returns the clientStreamReceiver argument. The separate receiver argument given to
     * LanController is not reachable through this getter.
     */
    @Override
    public ClientStreamReceiver getClientStreamReceiver() {
        return this.clientStreamReceiver;
    }

    @Override
    public KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> getApplicationGroupPropertiesService() {
        return this.applicationGroupPropertiesService;
    }

    @Override
    public CapabilityAccessService getCapabilityAccessService() {
        return this.capabilityAccessService;
    }

    @Override
    public IwanSemanticsService getIwanSemanticsService() {
        return this.iwanSemanticsService;
    }

    /**
     * Returns the service that the constructor assigned after building the proxies.
     */
    @Override
    public ClientToServerRttService getClientToServerRttService() {
        return clientToServerRttService;
    }

    /**
     * Returns the single evaluator created in the constructor from four of the injected services.
     */
    @Override
    public FlexFilterEvaluator getFlexFilterEvaluator() {
        return flexFilterEvaluator;
    }

    @Override
    public CapacityService getCapacityService() {
        return capacityService;
    }
}
