/*
 * Builds the complete client-side service graph for one client session from an Apache Camel
 * context and a client stream receiver, and returns it as a single ClientServices object. Each
 * private helper looks up one endpoint by a ClientRoutes constant and turns it into a blocking
 * proxy or an async proxy. Some helpers go further and wrap that proxy in a CSP class bound to the
 * receiver and context, and several managers add a Replicated class on top. createClientServices
 * calls these helpers in a fixed order and feeds earlier results into later constructors. It pairs
 * many remote objects with local stores that a stream processor keeps filled, and it waits at a
 * few points for initial state. It publishes start and finish loading events around most steps,
 * assembles ClientServicesImpl, and then hands that object back to the actions, controllers and
 * managers that need a reference to it.
 */
package com.melritix.lanet.client.main;

import static com.melritix.commons.concurrent.ThreadUtils.awaitUninterruptibly;
import static com.melritix.lanet.client.util.ServiceLoadingEvent.finishLoading;
import static com.melritix.lanet.client.util.ServiceLoadingEvent.startLoading;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.concurrent.ThreadManagerImpl;
import com.melritix.commons.lang.reflect.AsyncProxy;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.client.core.alerts.CSPAlertSource;
import com.melritix.lanet.client.core.alerts.InAppAlertController;
import com.melritix.lanet.client.core.colors.CSPColorsService;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.deviceconfig.manager.CSPReplicableDeviceConfigManager;
import com.melritix.lanet.client.core.deviceconfig.manager.PromptingDeviceConfigManager;
import com.melritix.lanet.client.core.deviceconfig.manager.ReplicatedDeviceConfigManager;
import com.melritix.lanet.client.core.dns.CSPReplicableDnsSettingsManager;
import com.melritix.lanet.client.core.dns.ReplicatedDnsSettingsManager;
import com.melritix.lanet.client.core.dummy.DummyAlertsManager;
import com.melritix.lanet.client.core.dummy.DummyPropNodeStore;
import com.melritix.lanet.client.core.ipsla.CSPIpslaReportService;
import com.melritix.lanet.client.core.ipsla.IpslaDashboardDataController;
import com.melritix.lanet.client.core.netflow.CSPNetFlowReportService;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFHistoricalCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediatorImpl;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.client.core.qos.CSPQosReportService;
import com.melritix.lanet.client.core.routing.CSPRoutingReportService;
import com.melritix.lanet.client.core.rtt.ClientToServerRttService;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.client.core.service.CSPAlertStoreService;
import com.melritix.lanet.client.core.service.CSPAlertsDashboardService;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.CSPAnnotationManagerImpl;
import com.melritix.lanet.client.core.service.CSPApplicationGroupProperties;
import com.melritix.lanet.client.core.service.CSPBandwidthService;
import com.melritix.lanet.client.core.service.CSPConfigModelCache;
import com.melritix.lanet.client.core.service.CSPDataManagement;
import com.melritix.lanet.client.core.service.CSPFlowCollectorBufferStatusManager;
import com.melritix.lanet.client.core.service.CSPFlowColorMappingManager;
import com.melritix.lanet.client.core.service.CSPForwardingTableManager;
import com.melritix.lanet.client.core.service.CSPHierarchyMonitorModel;
import com.melritix.lanet.client.core.service.CSPIpAddressProperties;
import com.melritix.lanet.client.core.service.CSPIpslaManager;
import com.melritix.lanet.client.core.service.CSPLanResolverService;
import com.melritix.lanet.client.core.service.CSPLanStpService;
import com.melritix.lanet.client.core.service.CSPLicenseProperties;
import com.melritix.lanet.client.core.service.CSPMsiEndpointService;
import com.melritix.lanet.client.core.service.CSPNFService;
import com.melritix.lanet.client.core.service.CSPNFSystemDashboardService;
import com.melritix.lanet.client.core.service.CSPNbarPortManager;
import com.melritix.lanet.client.core.service.CSPQosQueryEngine;
import com.melritix.lanet.client.core.service.CSPRemotePropertiesService;
import com.melritix.lanet.client.core.service.CSPReplicableCustomApplicationsManager;
import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.CSPReportScheduler;
import com.melritix.lanet.client.core.service.CSPRoutingManager;
import com.melritix.lanet.client.core.service.CSPRoutingNeighborService;
import com.melritix.lanet.client.core.service.CSPSdfConfigManagerImpl;
import com.melritix.lanet.client.core.service.CSPSystemTopologyLayout;
import com.melritix.lanet.client.core.service.CSPUserDefinedEntityProperties;
import com.melritix.lanet.client.core.service.CSPVsomService;
import com.melritix.lanet.client.core.service.ClientHistoricalDeviceInfoService;
import com.melritix.lanet.client.core.service.ClientLicensePropertiesService;
import com.melritix.lanet.client.core.service.ClientMibViewerController;
import com.melritix.lanet.client.core.service.ClientMibViewerControllerImpl;
import com.melritix.lanet.client.core.service.ClientPreferencesManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientServicesImpl;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.core.service.ClientSettings;
import com.melritix.lanet.client.core.service.ClientSettingsImpl;
import com.melritix.lanet.client.core.service.DataManagementJobController;
import com.melritix.lanet.client.core.service.DeviceDataControllerImpl;
import com.melritix.lanet.client.core.service.LiveActionStatusEngineImpl;
import com.melritix.lanet.client.core.service.QoSReportStatusManager;
import com.melritix.lanet.client.core.service.QoSReportStatusManagerImpl;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.core.service.QosClassChartDataControllerImpl;
import com.melritix.lanet.client.core.service.QosDestinationReportDataControllerImpl;
import com.melritix.lanet.client.core.service.RoutingController;
import com.melritix.lanet.client.core.service.StatusMessageManager;
import com.melritix.lanet.client.core.service.StatusMessageManagerImpl;
import com.melritix.lanet.client.core.service.ipsla.IpslaChartDataControllerImpl;
import com.melritix.lanet.client.core.service.misc.MiscPollingChartDataControllerImpl;
import com.melritix.lanet.client.core.service.monitormodel.ReplicatedHierarchyMonitorModel;
import com.melritix.lanet.client.core.service.processor.AnnotationManagerProcessor;
import com.melritix.lanet.client.core.service.processor.ConfigModelCacheProcessor;
import com.melritix.lanet.client.core.service.processor.FlowColorMappingManagerProcessor;
import com.melritix.lanet.client.core.service.processor.GnoImageProcessor;
import com.melritix.lanet.client.core.service.processor.IpAddressPropertiesProcessor;
import com.melritix.lanet.client.core.service.processor.NFDisplayFilterProcessor;
import com.melritix.lanet.client.core.service.processor.SdfConfigManagerProcessor;
import com.melritix.lanet.client.core.service.processor.UserDefinedEntityPropertiesProcessor;
import com.melritix.lanet.client.core.service.remote.ApplicationGroupPropertiesRemote;
import com.melritix.lanet.client.core.service.remote.CSPHistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.client.core.service.remote.ConfigManagerRemote;
import com.melritix.lanet.client.core.service.remote.FlowColorMappingManagerRemote;
import com.melritix.lanet.client.core.service.remote.IpAddressPropertiesRemote;
import com.melritix.lanet.client.core.service.remote.UserDefinedEntityPropertiesRemote;
import com.melritix.lanet.client.core.service.time.CSPTimeService;
import com.melritix.lanet.client.core.session.CSPReplicableSessionSettingsManager;
import com.melritix.lanet.client.core.session.ReplicatedSessionSettingsManager;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommandFactory;
import com.melritix.lanet.client.core.topology.groups.controller.CSPServerGroupService;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupServiceImpl;
import com.melritix.lanet.client.core.user.CSPReplicableCurrentUserManager;
import com.melritix.lanet.client.core.user.CSPReplicableUserAccountManager;
import com.melritix.lanet.client.core.user.ReplicatedCurrentUserManager;
import com.melritix.lanet.client.email.CSPAppMailer;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.FlowClientActions;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.actions.NFClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.client.ui.actions.RoutingClientActions;
import com.melritix.lanet.client.ui.ipsla.system.test.CSPIpSlaSystemTestManagerImpl;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManagerImpl;
import com.melritix.lanet.client.ui.routing.forwardingtable.RouteFilterSettingsManager;
import com.melritix.lanet.client.ui.routing.forwardingtable.RouteFilterSettingsManagerImpl;
import com.melritix.lanet.client.ui.topology.system.NFSystemControllerImpl;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.advisory.AdvisorySource;
import com.melritix.lanet.commons.core.advisory.AdvisorySourceAsync;
import com.melritix.lanet.commons.core.advisory.CSPAdvisorySource;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertSourceAsync;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.camel.util.AsyncProxyHelper;
import com.melritix.lanet.commons.core.camel.util.ProxyHelper;
import com.melritix.lanet.commons.core.client_server_rtt.ClientToServerRtt;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.ColorsServiceAsync;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.AdaptiveCustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.ReplicatedCustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.UpdatingCustomApplicationResolver;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobServiceAsync;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.discovery.CSPDiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.dns.DnsSettingsManager;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.UDEPCapacityServiceImpl;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.util.IanaPortAssignmentReader;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.lan.CSPLanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.mediatrace.CSPMediatraceManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.core.netflow.report.NetFlowReportRequest;
import com.melritix.lanet.commons.core.pfr.CSPIwanSemanticsService;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.QosReportRequest;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.security.login.LoginService;
import com.melritix.lanet.commons.core.security.login.LoginServiceAsync;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.CSPGnoImageCache;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.QoSController;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesImpl;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.PersistentAnnotationManager;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.ReplicatedUserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.email.AppMailerServiceAsync;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.StatusEngine;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;
import com.melritix.lanet.commons.remote.listener.ReplicateForwardingTableEventListener;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.remote.listener.ReplicateMonitorModelListener;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.commons.remote.netflow.report.result.NetFlowReportResult;
import com.melritix.lanet.commons.remote.qos.report.result.QosReportingResult;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.RoutingReportRequest;
import com.melritix.lanet.commons.remote.request.RoutingReportResult;
import com.melritix.lanet.commons.remote.service.AlertsManagerServiceAsync;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.commons.remote.service.AnnotationManagerServiceAsync;
import com.melritix.lanet.commons.remote.service.DataService;
import com.melritix.lanet.commons.remote.service.DataServiceAsync;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerService;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerServiceAsync;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.commons.remote.service.IpslaManager;
import com.melritix.lanet.commons.remote.service.IpslaManagerAsync;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.commons.remote.service.IpslaReportServiceAsync;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanResolverServiceAsync;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.LanStpServiceAsync;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.QoSServiceAsync;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.ReportService;
import com.melritix.lanet.commons.remote.service.ReportServiceAsync;
import com.melritix.lanet.commons.remote.service.RoutingManagerService;
import com.melritix.lanet.commons.remote.service.RoutingManagerServiceAsync;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.RoutingNeighborServiceAsync;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.RoutingServiceAsync;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.remote.service.TimeServiceAsync;
import com.melritix.lanet.commons.remote.service.TimeServiceService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesServiceAsync;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManagerImpl;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManagerImpl;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesService;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesServiceAsync;
import com.melritix.lanet.remote.service.ConfigModelCacheService;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerServiceAsync;
import com.melritix.lanet.remote.service.FlowColorMappingManagerService;
import com.melritix.lanet.remote.service.FlowColorMappingManagerServiceAsync;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;
import com.melritix.lanet.remote.service.IpAddressPropertiesServiceAsync;
import com.melritix.lanet.remote.service.IpslaDashboardService;
import com.melritix.lanet.remote.service.IpslaDashboardServiceAsync;
import com.melritix.lanet.remote.service.LicensePropertiesServiceAsync;
import com.melritix.lanet.remote.service.NFDisplayFilterService;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.remote.service.NFSystemDashboardServiceAsync;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.remote.service.ReportScheduleService;
import com.melritix.lanet.remote.service.ReportScheduleServiceAsync;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthServiceAsync;
import com.melritix.lanet.server.core.capability.CSPCapabilityAccessService;
import com.melritix.lanet.server.core.capability.CapabilityAccessService;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.ip.properties.IpAddressPropertiesImpl;
import com.melritix.lanet.server.core.ip.properties.mapping.MsiMapping;
import com.melritix.lanet.server.core.ip.properties.mapping.VsomIpMapping;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesChangeProcessor;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.topology.OobReplicableGroupService;
import com.melritix.lanet.server.node.CSPReplicableNodeManager;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.node.ReplicatedNodeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventBus;

/**
 * Holds only static factory methods and two constants, so no per-call state is kept between calls.
 * Every call to createClientServices therefore builds a fresh, independent set of proxies, stores
 * and controllers for the context and receiver it is given.
 */
public final class ClientServicesFactory {

	/**
	 * With no argument, LogManager.getLogger() names the logger after the calling class, here
	 * ClientServicesFactory. The logger records the NF display filter wait time at debug level and
	 * the report resource download, write and extraction failures at error level.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Three minutes converted to milliseconds: 3 × 60 × 1000 = 180000. It is passed once, to the
	 * ThreadManagerImpl built in createClientServices, as its shutdown task timeout.
	 */
	private static final long THREAD_MANAGER_SHUTDOWN_TASK_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES);

	/**
	 * Private and empty, so the class cannot be instantiated; all use goes through the static
	 * methods.
	 */
	private ClientServicesFactory() {
	}

	/**
	 * Creates and configures a new ClientServices.
	 * 
	 * @param context
	 *            The application-wide Camel context.
	 * @param receiver
	 *            The application-wide (per client) Camel Client stream receiver handler
	 * @param options
	 *            The command-line options used to launch this application.
	 * @param fileLocations
	 *            Locations for files and directories.
	 * @param appVersionManager
	 *            The application version manager.
	 * @param clientSessionInfo
	 *            Session oriented information.
	 * @param advisorySource
	 *            The source of advisories
	 * @param remoteHost
	 * 			  The remote host
	 * @param networkNodeName
	 * 			  The network node name
	 * @param dataDirName
	 *            The directory, as a string, where the preferences file is to be stored.
	 * @return The newly created ClientServices.
	 * @throws Exception
	 *             A service could not be created.
	 */
	public static ClientServices createClientServices(CamelContext context, ClientStreamReceiver receiver, LiveActionOptions options, FileLocations fileLocations, AppVersionManager appVersionManager, ClientSessionInfo clientSessionInfo, AdvisorySourceAsync advisorySource, String remoteHost, String networkNodeName, String dataDirName)
			throws Exception {

		// Eight of the ten arguments are checked here. A missing one fails with
		// IllegalArgumentException before any port table is read, endpoint is looked up or event
		// is published. remoteHost and networkNodeName are not checked; they go unchanged into
		// ClientSettingsImpl. Past these checks, any exception thrown by a helper or constructor
		// propagates out of the method, and objects built before the failure are not closed or
		// released here.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		if (options == null) {
			throw new IllegalArgumentException("options is null");
		}

		if (fileLocations == null) {
			throw new IllegalArgumentException("fileLocations is null");
		}

		if (appVersionManager == null) {
			throw new IllegalArgumentException("appVersionManager is null");
		}

		if (clientSessionInfo == null) {
			throw new IllegalArgumentException("clientSessionInfo is null");
		}

		if (advisorySource == null) {
			throw new IllegalArgumentException("advisorySource is null");
		}

		if (dataDirName == null) {
			throw new IllegalArgumentException("dataDirName is null");
		}

		// Built first and with no server involvement. The IANA port assignments are loaded through
		// IanaPortAssignmentReader and wrapped in PortAssignmentsManagerImpl. The result is not
		// used again until it is passed into ClientServicesImpl at the end.
		PortAssignmentsManager portAssignmentsManager = new PortAssignmentsManagerImpl(IanaPortAssignmentReader.loadIanaPortAssignments());

		// Setup executors
		Executor invocationExecutor = ThreadManagement.getSharedExecutorService();
		// invocationExecutor, the shared executor service, and callbackExecutor, EDT_EXECUTOR, are
		// used below only for the two AsyncProxy wrappers: the alert store and the in-app alert
		// source. createLoginServiceAsync fetches the same two executors on its own rather than
		// receiving these.
		SerialExecutor callbackExecutor = SerialExecutors.EDT_EXECUTOR;

		// Local preferences
		EventBus.publish(startLoading("Client Preferences"));
		// Preferences are loaded from dataDirName before anything that depends on them. The local
		// IP address properties, the alerts manager, the in-app alert controller and
		// ClientServicesImpl all take this same instance.
		ClientPreferences clientPreferences = new ClientPreferencesManager(dataDirName);
		EventBus.publish(finishLoading("Client Preferences"));

		// Each ClientStreamListenerList pairs the receiver and context with one listener
		// interface. This one carries ReplicateIpAddressPropertiesListener events and goes to the
		// remote IP properties object, not to the local store.
		ClientStreamListenerList<ReplicateIpAddressPropertiesListener> ipStreamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateIpAddressPropertiesListener.class);

		// The remote side gets a blocking proxy and an async proxy, both on the IP address
		// properties endpoint, plus the stream list. It can therefore call the server either way
		// and also accept a stream processor through addStream.
		IpAddressPropertiesRemote remoteIpAddressProperties = new IpAddressPropertiesRemote(
				createIpAddressPropertiesService(context),
				createIpAddressPropertiesServiceAsync(context),
				ipStreamListenerList
		);
		// The local store is a separate object from the remote one, and the same instance is used
		// three ways. The processor below writes into it, ipAdapter wraps it, and it later
		// receives the MSI and VSOM mappings.
		IpAddressProperties localIpAddressProperties = new IpAddressPropertiesImpl(clientPreferences);
		// ipAdapter, not either half alone, is what reaches ClientServicesImpl. It holds both the
		// local copy and the remote object.
		CSPIpAddressProperties ipAdapter = new CSPIpAddressProperties(localIpAddressProperties, remoteIpAddressProperties);

		// Each startLoading/finishLoading pair publishes two EventBus events with the same label
		// around one step, so a subscriber can follow which part of startup is running. The labels
		// are free text; nothing in this file matches on them.
		EventBus.publish(startLoading("IP Address Properties"));
		// Attaching IpAddressPropertiesProcessor to the remote object's stream is the one link in
		// this method from that stream into localIpAddressProperties. The processor is given the
		// local store, so it writes there and not into the adapter.
		remoteIpAddressProperties.addStream(new IpAddressPropertiesProcessor(localIpAddressProperties));
		EventBus.publish(finishLoading("IP Address Properties"));

		// Follows the same local/remote pattern as the IP properties. Here the listener type is
		// the generic ReplicableStateEventChangeListener, and the local store is a
		// KeyValueProperties keyed by ApplicationGroupKey.
		ClientStreamListenerList<ReplicableStateEventChangeListener> applicationGroupListenerList = new ClientStreamListenerList<>(receiver, context, ReplicableStateEventChangeListener.class);
		ApplicationGroupPropertiesRemote applicationGroupPropertiesRemote = new ApplicationGroupPropertiesRemote(
				createApplicationGroupPropertiesService(context),
				createApplicationGroupPropertiesServiceAsync(context),
				applicationGroupListenerList
		);
		KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupProperties = new ApplicationGroupPropertiesImpl();
		// cspAppGroupProperties is only passed on to ClientServicesImpl. The
		// ReplicablePropertiesChangeProcessor attached next wraps applicationGroupProperties, the
		// same instance held by the adapter.
		CSPApplicationGroupProperties cspAppGroupProperties = new CSPApplicationGroupProperties(applicationGroupProperties, applicationGroupPropertiesRemote);

		EventBus.publish(startLoading("Application Group Properties"));
		applicationGroupPropertiesRemote.addStream(new ReplicablePropertiesChangeProcessor(applicationGroupProperties));
		EventBus.publish(finishLoading("Application Group Properties"));

		// User defined entity properties follow the same three-part pattern. The adapter built
		// here is also the input to UDEPCapacityServiceImpl near the end, so this block must stay
		// ahead of the capacity service.
		ClientStreamListenerList<ReplicateUserDefinedEntityPropertiesListener> propertyStreamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateUserDefinedEntityPropertiesListener.class);
		UserDefinedEntityPropertiesRemote remoteUserDefinedEntityProperties = new UserDefinedEntityPropertiesRemote(
				createUserDefinedEntityPropertiesService(context),
				createUserDefinedEntityPropertiesServiceAsync(context),
				propertyStreamListenerList
		);
		UserDefinedEntityProperties localUserDefinedEntityProperties = new UserDefinedEntityPropertiesImpl();
		CSPUserDefinedEntityProperties userDefinedEntityAdapter = new CSPUserDefinedEntityProperties(localUserDefinedEntityProperties, remoteUserDefinedEntityProperties);

		EventBus.publish(startLoading("User Defined Entity Properties"));
		// The processor wraps the same localUserDefinedEntityProperties instance that
		// userDefinedEntityAdapter holds, so anything it applies is visible through the adapter.
		remoteUserDefinedEntityProperties.addStream(new UserDefinedEntityPropertiesProcessor(localUserDefinedEntityProperties));
		EventBus.publish(finishLoading("User Defined Entity Properties"));

		// license preferences
		EventBus.publish(startLoading("License Properties"));
		// License data has to exist before the SDF config manager and the client settings are
		// built, because both take values read from licensePropertiesAdapter.
		LicensePropertiesService licensePropertiesService = createLicensePropertiesService(context);
		LicensePropertiesServiceAsync licensePropertiesServiceAsync = createLicensePropertiesServiceAsync(context);

		CSPLicenseProperties licensePropertiesAdapter = new CSPLicenseProperties(licensePropertiesService, licensePropertiesServiceAsync);
		// load() runs between construction and the first reads of getLicenseFeatures and
		// getMiscProperties. Those reads feed ClientLicensePropertiesService just below and
		// ClientSettingsImpl much later, so moving them above this call changes what they are
		// given.
		licensePropertiesAdapter.load();
		EventBus.publish(finishLoading("License Properties"));

		// Built from the feature and misc property values of the already loaded adapter. It is
		// passed into SdfConfigManagerImpl and into ClientServicesImpl.
		ClientLicensePropertiesService clientLicensePropertiesService = new ClientLicensePropertiesService(licensePropertiesAdapter.getLicenseFeatures(), licensePropertiesAdapter.getMiscProperties());

		EventBus.publish(startLoading("Generic Network Objects"));

		ClientStreamListenerList<GnoImageListener> gnoImageListenerList = new ClientStreamListenerList<>(receiver, context, GnoImageListener.class);
		GnoImageService gnoImageService = createGnoImageService(context);
		// Images are cached in a gno-images folder directly under the application data directory;
		// for an app data dir of /data/app that is /data/app/gno-images.
		File gnoImageDir = new File(fileLocations.getAppDataDir(), "gno-images");
		CSPGnoImageCache cspGnoImageCache = new CSPGnoImageCache(gnoImageService, gnoImageDir, gnoImageListenerList);

		// The GnoImageProcessor is attached to the stream of the same cache it wraps, so the cache
		// feeds its own stream updates back into itself.
		cspGnoImageCache.addStream(new GnoImageProcessor(cspGnoImageCache));

		EventBus.publish(finishLoading("Generic Network Objects"));

		// Initialize node manager
		EventBus.publish(startLoading("Node Manager"));
		// The node manager is needed early. SdfConfigManagerImpl takes it a few steps below, and
		// the flow collector buffer status manager takes it much later.
		NodeManager nodeManager = createNodeManager(context, receiver);
		EventBus.publish(finishLoading("Node Manager"));

		// And config manager
		EventBus.publish(startLoading("SDF Config Manager"));
		// Only the two SDF proxies are created inside this loading pair. The config manager itself
		// is assembled after the current user manager exists, outside any loading pair.
		SdfConfigManagerService configManagerService = createSdfConfigManagerService(context);
		SdfConfigManagerServiceAsync configManagerServiceAsync = createSdfConfigManagerServiceAsync(context);

		EventBus.publish(finishLoading("SDF Config Manager"));

		// This stream list carries ReplicateSdfConfigListener events and is handed to the
		// ConfigManagerRemote built below.
		ClientStreamListenerList<ReplicateSdfConfigListener> streamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateSdfConfigListener.class);

		EventBus.publish(startLoading("Current User"));
		// Created before the SDF config processor because SdfConfigManagerProcessor takes it. It
		// is also passed to the group service, the IP SLA manager, the capability access service,
		// the in-app alert controller and ClientServicesImpl, and its getUsername feeds the
		// topology layouts.
		CurrentUserManager currentUserManager = createCurrentUserManager(context, receiver);
		EventBus.publish(finishLoading("Current User"));

		// One DummyPropNodeStore instance backs both SdfConfigManagerImpl and its
		// SnmpCredentialsStoreManagerImpl. The annotation manager later gets a separate instance.
		PropNodeStore dummyPropNodeStore = new DummyPropNodeStore();
		// localConfigManager is the local SDF store that many later objects take directly rather
		// than through the adapter. These include the MIB viewer controller, the group service,
		// the IP SLA, NF, routing and QoS report services, and the report manager.
		SdfConfigManager localConfigManager = new SdfConfigManagerImpl(dummyPropNodeStore, clientLicensePropertiesService, nodeManager, new SnmpCredentialsStoreManagerImpl(dummyPropNodeStore));
		ConfigManagerRemote remoteConfigManager = new ConfigManagerRemote(configManagerService, configManagerServiceAsync, streamListenerList);
		// The adapter is given the local store, the remote object and, separately, the blocking
		// service proxy. It is the object passed to CSPForwardingTableManager and to
		// ClientServicesImpl.
		CSPSdfConfigManager configManagerAdapter = new CSPSdfConfigManagerImpl(localConfigManager, remoteConfigManager, configManagerService);
		SdfConfigManagerProcessor sdfConfigProcessor = new SdfConfigManagerProcessor(localConfigManager, currentUserManager);

		// The processor is attached before the wait on the next line, so the stream it waits on is
		// already connected to it.
		remoteConfigManager.addStream(sdfConfigProcessor);
		// Startup blocks here until the processor reports its initial state. Every later step that
		// receives localConfigManager therefore gets a store that has passed this call. Moving any
		// of those steps above this line removes that ordering.
		sdfConfigProcessor.waitForInitialState();

		EventBus.publish(startLoading("Connection Settings Manager"));
		// Both connection settings managers are plain blocking proxies, with no CSP layer, local
		// store or stream list.
		ConnectionSettingsManager connectionSettingsManager = createConnectionSettingsManager(context);
		CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager = createCurrentUserConnectionSettingsManager(context);
		EventBus.publish(finishLoading("Connection Settings Manager"));

		EventBus.publish(startLoading("Device Config Manager"));
		// Returns the outermost of four layers around the device config endpoint. The same object
		// gets setClientServices after ClientServicesImpl exists.
		PromptingDeviceConfigManager deviceConfigManager = createDeviceConfigManager(context, receiver);
		EventBus.publish(finishLoading("Device Config Manager"));

		EventBus.publish(startLoading("SNMP Data Retriever"));
		SnmpDataRetriever snmpDataRetriever = createSnmpDataRetriever(context);
		EventBus.publish(finishLoading("SNMP Data Retriever"));

		EventBus.publish(startLoading("Discovery Manager"));
		DiscoveryManager discoveryManager = createDiscoveryManager(context, receiver);
		EventBus.publish(finishLoading("Discovery Manager"));

		EventBus.publish(startLoading("Remote Properties Service"));
		RemotePropertiesService remotePropertiesService = createRemotePropertiesService(context, receiver);
		EventBus.publish(finishLoading("Remote Properties Service"));

		EventBus.publish(startLoading("Iwan Semantics Service"));
		IwanSemanticsService iwanSemanticsService = createIwanSemanticsService(context, receiver);
		EventBus.publish(finishLoading("Iwan Semantics Service"));

		EventBus.publish(startLoading("Mediatrace Manager"));
		MediatraceManager mediatraceManager = createMediatraceManager(context, receiver);
		EventBus.publish(finishLoading("Mediatrace Manager"));

		EventBus.publish(startLoading("LAN Detailed Polling Manager"));
		LanDetailedPollingManager lanDetailedPollingManager = createLanDetailedPollingManager(context, receiver);
		EventBus.publish(finishLoading("LAN Detailed Polling Manager"));

		EventBus.publish(startLoading("Show Command Manager"));
		ShowCommandManager showCommandManager = createShowCommandManager(context);
		EventBus.publish(finishLoading("Show command Manager"));

		EventBus.publish(startLoading("Client to Server round trip time"));
		// The RTT proxy is used only through ClientToServerRttService, which is what reaches
		// ClientServicesImpl.
		ClientToServerRtt clientToServerRtt = createClientToServerRTT(context);
		ClientToServerRttService clientToServerRttService = new ClientToServerRttService(clientToServerRtt);
		EventBus.publish(finishLoading("Client to Server round trip time"));

		EventBus.publish(startLoading("Time Service"));
		TimeService timeService = createTimeService(context, receiver);
		EventBus.publish(finishLoading("Time Service"));

		// Built after the time service and the SDF store, because ClientMibViewerControllerImpl
		// takes both. It also takes the bare MibViewerControllerService proxy, the receiver and
		// the context.
		ClientMibViewerController mibViewerController = new ClientMibViewerControllerImpl(createMibViewerController(context), receiver, context, timeService, localConfigManager);

		EventBus.publish(startLoading("Config Model Cache"));
		ClientStreamListenerList<ConfigModelCacheListener> configModelCacheListenerStreamList = new ClientStreamListenerList<>(receiver, context, ConfigModelCacheListener.class);
		ConfigModelCacheService configModelCacheService = createConfigModelCacheService(context);
		// As with the image cache, the cache both consumes its service proxy and, through
		// ConfigModelCacheProcessor, receives its own stream updates.
		CSPConfigModelCache cspConfigModelCache = new CSPConfigModelCache(configModelCacheService, configModelCacheListenerStreamList);

		cspConfigModelCache.addStream(new ConfigModelCacheProcessor(cspConfigModelCache));
		EventBus.publish(finishLoading("Config Model Cache"));


		// Historical alerts
		DummyAlertsManager historicalAlertsManager = new DummyAlertsManager();

		ClientStreamListenerList<ReplicateMonitorModelListener> monitorModelStreamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateMonitorModelListener.class);

		EventBus.publish(startLoading("Monitor Model"));
		// The status engine wraps the monitor model. ClientServicesImpl later receives
		// statusEngine.getHierarchyMonitorModel() rather than this variable, while the group
		// service below is given this variable directly.
		ReplicatedHierarchyMonitorModel monitorModel = createHierarchyMonitorModel(context, receiver);
		StatusEngine statusEngine = new LiveActionStatusEngineImpl(monitorModel);
		EventBus.publish(finishLoading("Monitor Model"));

		EventBus.publish(startLoading("Group Service"));
		// The group service combines the remote group proxy with the local SDF store, the monitor
		// model and the current user manager, so it has to come after all three.
		ClientGroupService groupService = createGroupService(context, receiver, localConfigManager, monitorModel, currentUserManager);
		EventBus.publish(finishLoading("Group Service"));

		// annotation manager
		EventBus.publish(startLoading("Annotation Manager"));

		ClientStreamListenerList<ReplicateAnnotationListener> annotationListenerStreamList = new ClientStreamListenerList<>(receiver, context, ReplicateAnnotationListener.class);

		AnnotationManagerService annotationManagerService = createAnnotationManagerService(context);
		AnnotationManagerServiceAsync annotationManagerServiceAsync = createAnnotationManagerServiceAsync(context);

		// The local annotation store gets a fresh DummyPropNodeStore of its own, separate from the
		// one behind the SDF store.
		AnnotationManager localAnnotationManager = new PersistentAnnotationManager(new DummyPropNodeStore());
		// The adapter is built from the local store, the blocking service proxy and the stream
		// list. Unlike the other pairs, the adapter itself offers addStream, rather than a
		// separate remote object.
		CSPAnnotationManager annotationAdapter = new CSPAnnotationManagerImpl(localAnnotationManager, annotationManagerService, annotationListenerStreamList);

		// The processor attached to the adapter's stream wraps localAnnotationManager, the same
		// instance the adapter holds.
		annotationAdapter.addStream(new AnnotationManagerProcessor(localAnnotationManager));

		EventBus.publish(finishLoading("Annotation Manager"));

		// filter manager
		EventBus.publish(startLoading("NetFlow Display Filters"));
		NFDisplayFilterService nfDisplayFilterService = createNFDisplayFilterService(context);

		ClientStreamListenerList<NFReplicateDisplayFilterChangeListener> nfDisplayFilterStreamList = new ClientStreamListenerList<>(receiver, context, NFReplicateDisplayFilterChangeListener.class);

		// The display filter manager holds both the filter service proxy and the stream list. It
		// is later shared with NFViewSettingsManagerImpl and ClientServicesImpl.
		NFDisplayFilterClientManagerImpl displayFilterManager = new NFDisplayFilterClientManagerImpl(nfDisplayFilterService, nfDisplayFilterStreamList);

		// A latch with a count of one works as the handshake for the first filter load. It is
		// handed only to the NFDisplayFilterProcessor, and this thread waits on it before going
		// on.
		CountDownLatch loadedCountDownLatchFilterManager = new CountDownLatch(1);
		displayFilterManager.addFilterChangeStream(new NFDisplayFilterProcessor(displayFilterManager, loadedCountDownLatchFilterManager));

		// System.nanoTime is read only when debug logging is on; otherwise the value is 0 and
		// unused. The log call below takes a lambda, which log4j evaluates only when debug is
		// enabled. Worked example: a start of 1000000000 ns and an end of 1250000000 ns logs
		// 250000000, which is 250 ms, printed in nanoseconds.
		long debugStartWaitTime = LOGGER.isDebugEnabled() ? System.nanoTime() : 0;

		// Startup cannot move on to the topology layouts or anything after them until the
		// processor counts this latch down to zero.
		awaitUninterruptibly(loadedCountDownLatchFilterManager);
		LOGGER.debug("filter manager wait time: {}", () -> System.nanoTime() - debugStartWaitTime);
		EventBus.publish(finishLoading("NetFlow Display Filters"));


		EventBus.publish(startLoading("System Topology Layouts"));
		// The user name is read after both the current user manager and the SDF initial state are
		// in place. It is used once, to load the layouts for that user.
		String currentUser = currentUserManager.getUsername();
		CSPSystemTopologyLayout systemTopologyPersistor = new CSPSystemTopologyLayout(createSystemTopologyPersistorService(context));
		// initLayouts runs between the two loading events, so the finish event is published only
		// after the call returns.
		systemTopologyPersistor.initLayouts(currentUser);
		EventBus.publish(finishLoading("System Topology Layouts"));

		// Historical data
		DataServiceAsync<QosChartDataEvent, DataRequest, DataRequest> qosDataService = createQosDataServiceAsync(context);
		// A class literal cannot carry type arguments, so the raw DataListener.class is passed and
		// the event type comes from the declared variable type. Each data controller below gets
		// its own list, even though they share this listener class.
		ClientStreamListenerList<DataListener<QosChartDataEvent>> qosDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		QosChartDataControllerImpl qosChartController = new QosChartDataControllerImpl(qosDataService, qosDataStream);

		// Uses the same QosChartDataEvent type as the QoS chart controller, but a separate
		// endpoint and its own stream list, so the two controllers receive separate streams.
		DataServiceAsync<QosChartDataEvent, DataRequest, DataRequest> qosDestinationReportDataService = createQosDestinationReportDataServiceAsync(context);
		ClientStreamListenerList<DataListener<QosChartDataEvent>> qosDestinationReportDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		QosDestinationReportDataControllerImpl qosDestinationReportDataController = new QosDestinationReportDataControllerImpl(qosDestinationReportDataService, qosDestinationReportDataStream);

		DataServiceAsync<QosClassChartDataEvent, DataRequest, DataRequest> qosClassDataService = createQosClassDataServiceAsync(context);
		ClientStreamListenerList<DataListener<QosClassChartDataEvent>> qosClassDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		QosClassChartDataControllerImpl qosClassChartController = new QosClassChartDataControllerImpl(qosClassDataService, qosClassDataStream);

		DataServiceAsync<IpslaChartDataEvent, DataRequest, DataRequest> ipslaDataService = createIpslaDataServiceAsync(context);
		ClientStreamListenerList<DataListener<IpslaChartDataEvent>> ipslaDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		// Each chart controller gets the async data proxy for its own endpoint and the matching
		// stream list. No initial wait is done for any of them.
		IpslaChartDataControllerImpl ipslaChartController = new IpslaChartDataControllerImpl(ipslaDataService, ipslaDataStream);

		DataServiceAsync<MiscPollingChartDataEvent, DataRequest, DataRequest> miscPollingDataService = createMiscPollingDataServiceAsync(context);
		ClientStreamListenerList<DataListener<MiscPollingChartDataEvent>> miscPollingDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		MiscPollingChartDataControllerImpl miscPollingChartController = new MiscPollingChartDataControllerImpl(miscPollingDataService, miscPollingDataStream);

		// IP SLA
		IpslaManager ipslaManager = createIpslaManager(context, receiver, currentUserManager);

		// System Test
		EventBus.publish(startLoading("IP SLA System Test"));
		IpSlaSystemTestManagerService ipSlaSystemTestRemoteService = createIpSlaSystemTestService(context);
		// The system test manager is built from the blocking proxy alone; no stream list is
		// created for it.
		IpSlaSystemTestClientManager ipSlaSystemTestManager = new CSPIpSlaSystemTestManagerImpl(ipSlaSystemTestRemoteService);
		EventBus.publish(finishLoading("IP SLA System Test"));

		// Band Width
		EventBus.publish(startLoading("Band Width Service"));
		BandwidthService bandwidthService = createBandwidthService(context, receiver);
		EventBus.publish(finishLoading("Band Width Service"));

		EventBus.publish(startLoading("Data Service"));
		// device data service
		DataServiceAsync<DeviceCpuMemDataEvent, DataRequest, DataRequest> deviceDataService = createDeviceDataService(context);
		ClientStreamListenerList<DataListener<DeviceCpuMemDataEvent>> deviceDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		// The device CPU and memory controller follows the same shape as the chart controllers: an
		// async data proxy plus its own stream list.
		DeviceDataControllerImpl deviceDataController = new DeviceDataControllerImpl(deviceDataService, deviceDataStream);
		EventBus.publish(finishLoading("Data Service"));

		// IP SLA Dashboard Widget Service
		EventBus.publish(startLoading("IP SLA Dashboard Data Service"));
		IpslaDashboardServiceAsync ipslaDashboardService = createIpslaDashboardDataServiceAsync(context);
		ClientStreamListenerList<DataListener<IpslaDashboardEvent>> ipslaDashboardDataStream = new ClientStreamListenerList<>(receiver, context, DataListener.class);
		// The IP SLA dashboard controller uses IpslaDashboardServiceAsync rather than the generic
		// DataServiceAsync, but it is still paired with its own DataListener stream list.
		IpslaDashboardDataController ipslaDashboardController = new IpslaDashboardDataController(ipslaDashboardService, ipslaDashboardDataStream);
		EventBus.publish(finishLoading("IP SLA Dashboard Data Service"));


		// Forwarding Table
		EventBus.publish(startLoading("Forwarding Table Manager"));
		ForwardingTableManagerService forwardingTableManagerService = createForwardingTableManagerService(context);
		ForwardingTableManagerServiceAsync forwardingTableManagerServiceAsync = createForwardingTableManagerServiceAsync(context);
		ClientStreamListenerList<ReplicateForwardingTableEventListener> forwardingTableManagerListenerStreamList = new ClientStreamListenerList<>(receiver, context, ReplicateForwardingTableEventListener.class);
		EventBus.publish(startLoading("Forwarding Table Manager"));
		// CSPForwardingTableManager takes the SDF config adapter along with both proxies and the
		// stream list, so it must be built after configManagerAdapter.
		ForwardingTableManager forwardingTableManager = new CSPForwardingTableManager(forwardingTableManagerService, forwardingTableManagerServiceAsync, forwardingTableManagerListenerStreamList, configManagerAdapter);
		EventBus.publish(finishLoading("Forwarding Table Manager"));

		// Route Filters
		EventBus.publish(startLoading("Route Filter Settings"));
		// Route filter settings are built from fileLocations alone; no endpoint is involved.
		RouteFilterSettingsManager routeFilterSettingsManager = new RouteFilterSettingsManagerImpl(fileLocations);
		EventBus.publish(finishLoading("Route Filter Settings"));

		// Routing Manager
		EventBus.publish(startLoading("Routing Manager"));
		RoutingManagerServiceAsync routingManagerServiceAsync = createRoutingManagerServiceAsync(context);
		// Only the async routing manager proxy is created, and CSPRoutingManager is given nothing
		// else.
		RoutingManager routingManager = new CSPRoutingManager(routingManagerServiceAsync);
		EventBus.publish(finishLoading("Routing Manager"));

		// Historical Device Information
		EventBus.publish(startLoading("Historical Device Information"));
		ClientStreamListenerList<ReplicateHistoricalDeviceInfoListener> deviceInfoStreamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateHistoricalDeviceInfoListener.class);
		CSPHistoricalDeviceInfoClientServerManagerService2 cspHistoricalDeviceInfoClientServerManager = new CSPHistoricalDeviceInfoClientServerManagerService2(createHistoricalDeviceInformationService(context), deviceInfoStreamListenerList);
		// The historical device info service is given EDT_EXECUTOR. It is attached to the
		// client-server manager as a stream listener rather than wrapping it.
		ClientHistoricalDeviceInfoService historicalDeviceInfoService = new ClientHistoricalDeviceInfoService(SerialExecutors.EDT_EXECUTOR);

		// Attached before the wait on the next line, as with the SDF config, so the stream it
		// waits on is already connected.
		cspHistoricalDeviceInfoClientServerManager.addStream(historicalDeviceInfoService);
		// Blocks startup until the initial state has been received. The service is later handed to
		// InAppAlertController and ClientServicesImpl, so both get an object that has passed this
		// wait.
		historicalDeviceInfoService.awaitInitState();
		EventBus.publish(finishLoading("Historical Device Information"));

		// Flow Color Mapping
		EventBus.publish(startLoading("Flow Color Mapping Manager"));
		ClientStreamListenerList<ReplicateFlowColorMappingManagerListener> flowColorMappingStreamListenerList = new ClientStreamListenerList<>(receiver, context, ReplicateFlowColorMappingManagerListener.class);
		FlowColorMappingManagerRemote remoteFlowColor = new FlowColorMappingManagerRemote(
				createFlowColorMappingManagerService(context),
				createFlowColorMappingManagerServiceAsync(context),
				flowColorMappingStreamListenerList
		);
		FlowColorMappingManager localFlowColor = new FlowColorMappingManagerImpl();
		CSPFlowColorMappingManager flowColorAdapter = new CSPFlowColorMappingManager(localFlowColor, remoteFlowColor);
		// The processor wraps localFlowColor, the same store flowColorAdapter holds, so stream
		// changes applied through it show through the adapter.
		remoteFlowColor.addStream(new FlowColorMappingManagerProcessor(localFlowColor));
		EventBus.publish(finishLoading("Flow Color Mapping Manager"));

		EventBus.publish(startLoading("CustomApplicationsManager"));
		CustomApplicationsManager customApplicationsManager = createCustomApplicationsManager(context, receiver);

		// The resolver is given the manager and the AdaptiveCustomApplicationResolver constructor
		// as a factory, not a built instance. When and how often that factory is called is up to
		// UpdatingCustomApplicationResolver.
		CustomApplicationResolver customApplicationResolver = new UpdatingCustomApplicationResolver(customApplicationsManager, AdaptiveCustomApplicationResolver::new);

		EventBus.publish(finishLoading("CustomApplicationsManager"));

		// NBAR Port Manager
		CSPNbarPortManager nbarPortManager = createNbarPortManager(context, receiver);

		// Flow Collector Buffer Status
		EventBus.publish(startLoading("Flow Collector Buffer Status Manager"));
		// Needs the node manager from much earlier. createFlowCollectorBufferStatusManagerService
		// rejects a null one.
		FlowCollectorBufferStatusManagerService flowCollectorBufferStatusService = createFlowCollectorBufferStatusManagerService(context, receiver, nodeManager);
		EventBus.publish(finishLoading("Flow Collector Buffer Status Manager"));

		// NF System Dashboard
		EventBus.publish(startLoading("NF System Dashboard"));
		NFSystemDashboardService nfSystemDashboardService = createNFSystemDashboardService(context, receiver);
		EventBus.publish(finishLoading("NF System Dashboard"));

		// Alerts Dashboard
		AlertsDashboardService alertsDashboardService = createAlertsDashboardService(context, receiver);
		EventBus.publish(finishLoading("Alerts Dashboard"));

		// App Mailer
		EventBus.publish(startLoading("App Mailer"));
		// The mailer gets both proxy forms on one endpoint plus the receiver and context.
		AppMailerService appMailerService = createAppMailerService(context, receiver);
		EventBus.publish(finishLoading("App Mailer"));

		// QoS Service
		EventBus.publish(startLoading("QoS Service"));
		QosReportService qosService = createQoSService(context);
		QoSServiceAsync qosServiceAsync = createQoSServiceAsync(context);
		// QoSController is built here, but it is not a ClientServicesImpl constructor argument. It
		// reaches services only later, through setQoSController.
		QoSController qosController = new QoSController(qosService, qosServiceAsync, receiver, context);
		EventBus.publish(finishLoading("QoS Service"));

		// Routing Service
		EventBus.publish(startLoading("Routing Service"));
		RoutingService routingService = createRoutingService(context);
		RoutingServiceAsync routingServiceAsync = createRoutingServiceAsync(context);
		// RoutingController follows the QoS controller: built here from both proxies, the receiver
		// and the context, and set on services after assembly.
		RoutingController routingController = new RoutingController(routingService, routingServiceAsync, receiver, context);
		EventBus.publish(finishLoading("Routing Service"));

		// Data Management
		EventBus.publish(startLoading("Data Management Job"));
		DataManagementJobService dataManagementJobService = createDataManagementJobService(context);
		DataManagementJobServiceAsync dataManagementJobServiceAsync = createDataManagementJobServiceAsync(context);
		// Follows the same shape: both job proxies on one endpoint plus the receiver and context.
		// It is set on services through setDataManagementJobController after assembly.
		DataManagementJobController dataManagementJobController = new DataManagementJobController(dataManagementJobService, dataManagementJobServiceAsync, receiver, context);
		// Holds the CSPDataManagement wrapper returned by createDataManagementService. It goes
		// into ClientServicesImpl as is.
		DataManagementService derbySampleBaseManager = createDataManagementService(context);
		EventBus.publish(finishLoading("Data Management Job"));

		// Client Actions and settings
		EventBus.publish(startLoading("Client Actions and settings"));
		// The eight action objects are created empty here and receive their ClientServices
		// reference only after assembly. clientActions is also passed earlier to the alerts
		// manager, the in-app alert controller and the advisory manager.
		ClientActions clientActions = new ClientActions();
		QoSClientActions qosClientActions = new QoSClientActions();
		NFClientActions nfClientActions = new NFClientActions();
		AddDeviceClientActions addDeviceClientActions = new AddDeviceClientActions();
		FlowClientActions flowClientActions = new FlowClientActions();
		RoutingClientActions routingClientActions = new RoutingClientActions();
		IpslaClientActions ipslaClientActions = new IpslaClientActions();
		LanClientActions lanClientActions = new LanClientActions();

		// Combines the launch options, the license features (read a second time from the loaded
		// adapter), remoteHost and networkNodeName.
		ClientSettings clientSettings = new ClientSettingsImpl(options, licensePropertiesAdapter.getLicenseFeatures(), remoteHost, networkNodeName);
		EventBus.publish(finishLoading("Client Actions and settings"));

		// ThreadManager - used to run and track background tasks
		ThreadManager threadManager = new ThreadManagerImpl(THREAD_MANAGER_SHUTDOWN_TASK_TIMEOUT_MILLIS);

		// NetFlow client service
		NFService nfService = createNFService(context, receiver);
		// The async NF proxy is made on the same endpoint as createNFService, but without the
		// CSPNFService layer that the blocking form gets.
		NFServiceAsync nfServiceAsync = createNFServiceAsync(context);
		// Needs the display filter manager, so it must come after the latch wait above. It also
		// needs both NF service forms created just before it.
		NFViewSettingsManager nfViewSettingsManager = NFViewSettingsManagerImpl.newInstance(fileLocations, displayFilterManager, nfService, nfServiceAsync);

		// Device cache manager
		EventBus.publish(startLoading("Device Cache Manager"));
		DeviceCacheManager deviceCacheManager = createDeviceCacheManager(context);
		EventBus.publish(finishLoading("Device Cache Manager"));

		// client specific services
		StatusMessageManager statusMessageManager = new StatusMessageManagerImpl();
		// The status message manager and the QoS report status manager are purely local and need
		// no endpoint.
		QoSReportStatusManager qosReportStatusManager = new QoSReportStatusManagerImpl();

		// login settings manager
		LoginSettingsManager loginSettingsManager = createLoginSettingsManager(context);

		EventBus.publish(startLoading("Session Settings Manager"));
		// Session settings, user accounts and DNS settings use the same three-layer replication
		// helpers, each inside its own loading pair.
		SessionSettingsManager sessionSettingsManager = createSessionSettingsManager(context, receiver);
		EventBus.publish(finishLoading("Session Settings Manager"));

		EventBus.publish(startLoading("User Account Manager"));
		UserAccountManager userAccountManager = createUserAccountManager(context, receiver);
		EventBus.publish(finishLoading("User Account Manager"));

		EventBus.publish(startLoading("DNS Settings Manager"));
		DnsSettingsManager dnsSettingsManager = createDnsSettingsManager(context, receiver);
		EventBus.publish(finishLoading("DNS Settings Manager"));

		EventBus.publish(startLoading("Alerts Manager"));
		// The alerts manager gets clientActions and clientPreferences as well as its proxies. The
		// NF controller mediator and the NF system controller are set on it later, once
		// ClientServicesImpl exists.
		CSPAlertsManager alertsManager = createCSPAlertsManager(clientActions, clientPreferences, context, receiver);
		EventBus.publish(finishLoading("Alerts Manager"));

		EventBus.publish(startLoading("Epic Alert Store"));
		AlertStoreService epicAlertStoreService = createEpicAlertStoreService(context);

		// AsyncProxy wraps the blocking proxy already built above instead of creating a new
		// endpoint proxy. invocationExecutor and callbackExecutor are its two executor arguments.
		AlertStoreServiceAsync alertStoreServiceAsync = AsyncProxy.createProxy(epicAlertStoreService, AlertStoreService.class, AlertStoreServiceAsync.class, invocationExecutor, callbackExecutor);
		// The same blocking proxy also backs CSPAlertStoreService, so the async path and the CSP
		// path reach the endpoint through one proxy object.
		CSPAlertStoreService cspEpicAlertStoreEndpointService = new CSPAlertStoreService(epicAlertStoreService);
		EventBus.publish(finishLoading("Epic Alert Store"));

		EventBus.publish(startLoading("In App Alert Source"));
		AlertSource inAppAlertSource = createInAppAlertSource(context, receiver);
		// Make async
		AlertSourceAsync inAppAlertSourceAsync = AsyncProxy.createProxy(inAppAlertSource, AlertSource.class, AlertSourceAsync.class, invocationExecutor, callbackExecutor);
		// The controller is built from nine collaborators here and receives ClientServicesImpl
		// only as the last step before the method returns.
		InAppAlertController inAppAlertController = new InAppAlertController(clientActions, clientPreferences, alertsManager,
				inAppAlertSourceAsync, cspEpicAlertStoreEndpointService, alertStoreServiceAsync, fileLocations,
				historicalDeviceInfoService, currentUserManager);
		EventBus.publish(finishLoading("In App Alert Source"));

		// Advisory manager, backed by the client actions
		CSPAdvisoryManager advisoryManager = new CSPAdvisoryManager(clientActions);

		// IP SLA Report Service
		EventBus.publish(startLoading("IP SLA Report Service"));
		IpslaReportService ipslaReportService = createIpslaReportService(context);
		IpslaReportServiceAsync ipslaReportServiceAsync = createIpslaReportServiceAsync(context);
		// Each report service pairs the local SDF store and the async SDF config proxy with its
		// own blocking and async report proxies.
		CSPIpslaReportService cspIpslaReportService = new CSPIpslaReportService(localConfigManager, configManagerServiceAsync, ipslaReportService, ipslaReportServiceAsync);
		EventBus.publish(finishLoading("IP SLA Report Service"));

		// Routing Neighbor
		EventBus.publish(startLoading("Routing Neighbor"));
		RoutingNeighborService routingNeighborService = createRoutingNeighborService(context, receiver);
		EventBus.publish(finishLoading("Routing Neighbor"));

		// QoS Query Engine
		EventBus.publish(startLoading("QoS Query Engine"));
		QosQueryEngine qosQueryEngine = createQosQueryEngine(context);
		// The QoS query engine proxy is wrapped in CSPQosQueryEngine with the receiver and
		// context. Only the wrapper reaches ClientServicesImpl.
		CSPQosQueryEngine cspQosQueryEngine = new CSPQosQueryEngine(qosQueryEngine, receiver, context);
		EventBus.publish(finishLoading("QoS Query Engine"));

		// MSI Endpoint Mapping
		EventBus.publish(startLoading("MSI Endpoint"));
		MsiEndpointService msiEndpointService = createMsiEndpointService(context);
		CSPMsiEndpointService cspMsiEndpointService = new CSPMsiEndpointService(msiEndpointService, receiver, context);
		// Adds a mapping to the local IP properties instance created at the start. ipAdapter holds
		// that same instance, so the mapping is visible through ipAdapter even though the adapter
		// was built long before.
		localIpAddressProperties.addMapping(new MsiMapping(cspMsiEndpointService));
		EventBus.publish(finishLoading("MSI Endpoint"));

		// VSOM Endpoint Mapping
		EventBus.publish(startLoading("VSOM"));
		VsomServerService vsomService = createVsomService(context);
		CSPVsomService cspVsomService = new CSPVsomService(vsomService, receiver, context);
		// The VSOM mapping goes to the same local IP properties instance after the MSI one, so
		// both reach ipAdapter in that order.
		localIpAddressProperties.addMapping(new VsomIpMapping(cspVsomService));
		EventBus.publish(finishLoading("VSOM"));

		// Widget Dashboard
		EventBus.publish(startLoading("Widget Dashboard"));
		CurrentUserWidgetDashboardService widgetDashboardService = createWidgetDashboardService(context);
		EventBus.publish(finishLoading("Widget Dashboard"));

		// Reports Schedule
		EventBus.publish(startLoading("Report Schduler"));
		ReportScheduleServiceAsync scheduleServiceAsync = createReportScheduleServiceAsync(context);
		// The scheduler wraps only the async schedule proxy. It is shared by the NF, routing and
		// QoS report services and the report manager, so it must exist before all four.
		CSPReportScheduler reportScheduler = new CSPReportScheduler(scheduleServiceAsync);
		EventBus.publish(finishLoading("Report Schduler"));

		// NetFlow Report Service
		EventBus.publish(startLoading("NetFlow Report Service"));
		ReportService<NetFlowReportRequest, NetFlowReportResult> netFlowReportService = createNetFlowReportService(context);
		ReportServiceAsync<NetFlowReportRequest, NetFlowReportResult> netFlowReportServiceAsync = createNetFlowReportServiceAsync(context);
		// The NF report service also takes the scheduler, as do the routing and QoS report
		// services below.
		CSPNetFlowReportService cspNetFlowReportService = new CSPNetFlowReportService(localConfigManager, configManagerServiceAsync,
				netFlowReportService, netFlowReportServiceAsync, reportScheduler);
		EventBus.publish(finishLoading("NetFLOW Report Service"));

		// Routing Report Service
		EventBus.publish(startLoading("Routing Report Service"));
		ReportService<RoutingReportRequest, RoutingReportResult> routingReportService = createRoutingReportService(context);
		ReportServiceAsync<RoutingReportRequest, RoutingReportResult> routingReportServiceAsync = createRoutingReportServiceAsync(context);
		CSPRoutingReportService cspRoutingReportService = new CSPRoutingReportService(localConfigManager, configManagerServiceAsync,
				routingReportService, routingReportServiceAsync, reportScheduler);
		EventBus.publish(finishLoading("Routing Report Service"));

		EventBus.publish(startLoading("Report Manager"));
		// The report manager has no report proxy of its own. It works from the local SDF store,
		// the async SDF config proxy and the shared scheduler.
		CSPReportManager reportManager = new CSPReportManager(localConfigManager, configManagerServiceAsync, reportScheduler);
		EventBus.publish(finishLoading("Report Manager"));

		// QoS Report Service
		EventBus.publish(startLoading("QoS Report Service"));
		ReportService<QosReportRequest, QosReportingResult> qosReportService = createQosReportService(context);
		ReportServiceAsync<QosReportRequest, QosReportingResult> qosReportServiceAsync = createQosReportServiceAsync(context);
		CSPQosReportService cspQosReportService = new CSPQosReportService(localConfigManager, configManagerServiceAsync,
				qosReportService, qosReportServiceAsync, reportScheduler);
		EventBus.publish(finishLoading("QoS Report Service"));

		// Download and extract the report resources
		scheduleServiceAsync.getReportResourcesZip(new AsyncCallback<byte[]>() {
			// createClientServices does not wait for this callback; it goes on building services,
			// and the download may finish after the method has returned. On success the bytes are
			// written to client_reports/resources.zip under the app data directory and unpacked
			// into client_reports/public. For example, an app data dir of /data/app gives
			// /data/app/client_reports/resources.zip and /data/app/client_reports/public.
			@Override
			public void onSuccess(byte[] buffer) {
				try {
					// mkdir creates only the last directory, and its false result for an existing
					// folder is ignored. If the app data directory itself is missing, opening the
					// FileOutputStream throws FileNotFoundException, which lands in the
					// IOException branch.
					File outputDir = new File(fileLocations.getAppDataDir(), "client_reports");
					outputDir.mkdir();
					// Concatenating a File with a string uses the File's toString path, so this is
					// the folder path followed by /resources.zip.
					File outputFile = new File(outputDir + "/resources.zip");
					// try-with-resources closes the stream before the archive is read back for
					// extraction. An existing resources.zip is truncated and overwritten.
					try (FileOutputStream fos = new FileOutputStream(outputFile)) {
						fos.write(buffer);
						fos.flush();
					}

					// Extraction goes to a public folder beside the zip, read from the file just
					// written rather than from the buffer in memory.
					ZipUnArchiver unarchiver = new ZipUnArchiverImpl(outputFile, new File(outputDir + "/public"), new ArrayList<>());
					unarchiver.unzip();
				} catch (IOException e) {
					// Write failures and extraction failures are logged at error level and nothing
					// is retried. DataFormatException is the extraction path, IOException the
					// write path or an extraction I/O error.
					LOGGER.error("Failed to write resources.zip", e);
				} catch (DataFormatException e) {
					LOGGER.error("Failed to extract resources.zip", e);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// A failed download is logged the same way, with no retry and no fallback resource
				// set in this code.
				LOGGER.error("Failed to download resources.zip", e);
			}
		});

		// Login Service
		EventBus.publish(startLoading("Login Service"));
		// Here the login service is a blocking proxy. The public createLoginService and
		// createLoginServiceAsync let code outside this method build one too.
		LoginService loginService = createLoginService(context);
		EventBus.publish(finishLoading("Login Service"));

		// Lan report service
		EventBus.publish(startLoading("LAN Report"));
		LanReportService lanReportService = createLanReportService(context);
		EventBus.publish(finishLoading("LAN Report"));

		// Lan
		LanService lanService = createLanService(context);

		// Lan resolver service
		EventBus.publish(startLoading("LAN Resolver"));
		// This helper takes the receiver first and the context second, the reverse of most
		// helpers; createLanStpService does the same.
		LanResolverService lanResolverService = createLanResolverService(receiver, context);
		EventBus.publish(finishLoading("LAN Resolver"));

		// Lan STP service
		EventBus.publish(startLoading("LAN STP"));
		LanStpService lanStpService = createLanStpService(receiver, context);
		EventBus.publish(finishLoading("LAN STP"));

		// NBAR color service
		EventBus.publish(startLoading("Color Service"));
		ColorsServiceAsync colorsService = createColorsService(context);
		// The colors are not loaded here. loadColors is called on this object only after
		// ClientServicesImpl is assembled and the controllers are set.
		CSPColorsService cspColorsService = new CSPColorsService(colorsService, receiver, context);
		EventBus.publish(finishLoading("Color Service"));

		// Capability Access service
		EventBus.publish(startLoading("Capability Access Service"));
		CapabilityAccessService capabilityAccessService = createCapabilityAccessService(context);
		// The capability proxy is combined with the current user manager, so capability checks
		// made through the wrapper have that manager available.
		CSPCapabilityAccessService cspCapabilityAccessService = new CSPCapabilityAccessService(capabilityAccessService, currentUserManager);
		EventBus.publish(finishLoading("Capability Access Service"));
		
		//Capacity UDEP service
		EventBus.publish(startLoading("Capacity Service"));
		// Capacity is built on the user defined entity adapter created near the start; no endpoint
		// is involved.
		CapacityService capacityService = new UDEPCapacityServiceImpl(userDefinedEntityAdapter);
		EventBus.publish(finishLoading("Capacity Service"));

		// ClientServicesImpl takes every object built above in one long positional constructor
		// call, so the argument order must match its parameter list exactly. Several objects built
		// above are not passed here and are set on services afterwards instead: the NF historical
		// controller, the animation controller, and the QoS, routing, data management job, NF
		// mediator and NF system controllers.
		ClientServicesImpl services = new ClientServicesImpl(context, receiver, clientSettings, loginService, timeService, clientPreferences, fileLocations, threadManager,
				clientSessionInfo, clientActions, qosClientActions, nfClientActions, addDeviceClientActions, flowClientActions, routingClientActions, ipslaClientActions, lanClientActions,
				statusEngine.getHierarchyMonitorModel(), groupService, clientLicensePropertiesService,
				configManagerAdapter, connectionSettingsManager, currentUserConnectionSettingsManager, deviceConfigManager, discoveryManager, mediatraceManager, lanDetailedPollingManager, cspConfigModelCache,
				annotationAdapter, ipAdapter, userDefinedEntityAdapter, qosChartController, qosDestinationReportDataController, qosClassChartController, displayFilterManager,
				nfViewSettingsManager, deviceDataController, ipslaChartController, miscPollingChartController, forwardingTableManager, routingManager,
				routeFilterSettingsManager, advisorySource, ipslaManager, ipSlaSystemTestManager, historicalDeviceInfoService, bandwidthService,
				deviceCacheManager, flowColorAdapter, portAssignmentsManager, customApplicationsManager, customApplicationResolver, nbarPortManager, flowCollectorBufferStatusService,
				alertsManager, appMailerService, derbySampleBaseManager, statusMessageManager, qosReportStatusManager, snmpDataRetriever, loginSettingsManager,
				showCommandManager, userAccountManager, currentUserManager, systemTopologyPersistor, cspGnoImageCache, sessionSettingsManager, mibViewerController,
				appVersionManager, dnsSettingsManager, advisoryManager, inAppAlertSource, inAppAlertController, ipslaDashboardController, cspIpslaReportService,
				cspNetFlowReportService, cspQosReportService, cspRoutingReportService, nfSystemDashboardService, alertsDashboardService, routingNeighborService, cspQosQueryEngine, reportManager,
				reportScheduler, widgetDashboardService, lanReportService, lanService, lanResolverService, lanStpService, cspColorsService, routingService, cspMsiEndpointService, 
				cspEpicAlertStoreEndpointService, cspVsomService, nodeManager, remotePropertiesService, iwanSemanticsService, receiver, cspAppGroupProperties, cspCapabilityAccessService,
				clientToServerRttService, capacityService);

		// Have the device config manager send out prompts when needed.
		deviceConfigManager.setClientServices(services);

		// give the Nbar client port manager a reference to client services
		nbarPortManager.setClientServices(services);

		// give the actions a reference to client services
		clientActions.setClientServices(services);
		// The actions, the device config manager and the NBAR port manager were all built before
		// ClientServicesImpl and passed into it, so their back reference can only be set now. This
		// closes the cycle between services and these objects.
		qosClientActions.setClientServices(services);
		nfClientActions.setClientServices(services);
		addDeviceClientActions.setClientServices(services);
		flowClientActions.setClientServices(services);
		routingClientActions.setClientServices(services);
		ipslaClientActions.setClientServices(services);
		lanClientActions.setClientServices(services);

		// One heartbeat stream list is shared by the mediator, the historical command factory and
		// the NF system controller.
		ClientStreamListenerList<NFHeartbeatListener> nfHeartbeatStreamList = new ClientStreamListenerList<>(receiver, context, NFHeartbeatListener.class);

		// NetFlow Controller Service
		EventBus.publish(startLoading("NF Service"));
		// The mediator takes services as a constructor argument, so it can only be built after
		// assembly. It is then given to the alerts manager here and set on services further down.
		NFControllerMediator nfControllerMediator = new NFControllerMediatorImpl(services, nfService, nfServiceAsync, nfHeartbeatStreamList);
		EventBus.publish(finishLoading("NF Service"));
		// alertsManager was built before the mediator existed, so it receives the mediator through
		// a setter.
		alertsManager.setNFControllerMediator(nfControllerMediator);

		// NetFlow Historical Command and Controller
		NFCommandFactory<? extends NFController, NFHistoricalModel, NFRequest> historicalCommandFactory = new NFHistoricalCommandFactory(nfService, nfServiceAsync, nfHeartbeatStreamList);
		// The historical model gets its time service through services.getTimeService(), which is
		// another reason this step must follow assembly.
		NFHistoricalController historicalController = new NFHistoricalController(historicalCommandFactory, new NFHistoricalModel(services.getTimeService()));
		services.setNFHistoricalController(historicalController);

		// Animation Controller
		services.setAnimationController(new AnimationController(new AnimationCommandFactory()));

		// Like the mediator, the NF system controller is built from services and the shared
		// heartbeat list. It is then given to both the alerts manager and services.
		NFSystemControllerImpl nfSystemController = new NFSystemControllerImpl(services, nfService, nfServiceAsync, nfHeartbeatStreamList);
		alertsManager.setNfSystemController(nfSystemController);

		// QoS Controller
		services.setQoSController(qosController);

		// Routing Service
		services.setRoutingController(routingController);

		// Data Management
		services.setDataManagementJobController(dataManagementJobController);

		// NetFlow Controller Service
		services.setNFControllerMediator(nfControllerMediator);

		services.setNFSystemController(nfSystemController);

		// Load color mappings if any
		cspColorsService.loadColors();

		// The in-app alert controller gets the reference last; its constructor ran before services
		// existed.
		inAppAlertController.setClientServices(services);

		// Returned fully wired apart from the report resources download, which nothing above waits
		// for.
		return services;
	}

	/**
	 * Blocking proxy on the capability access endpoint. createClientServices wraps it in
	 * CSPCapabilityAccessService together with the current user manager.
	 */
	private static CapabilityAccessService createCapabilityAccessService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.CAPABILITY_ACCESS_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, CapabilityAccessService.class);
	}

	/**
	 * Returns the bare MSI endpoint proxy. The receiver and context are added by
	 * CSPMsiEndpointService in createClientServices, not here.
	 */
	private static MsiEndpointService createMsiEndpointService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.MSI_ENDPOINT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, MsiEndpointService.class);
	}

	/**
	 * Package-private, unlike most helpers here, so other classes in this package can call it. It
	 * returns the bare VSOM proxy without a CSP layer.
	 */
	static VsomServerService createVsomService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint vsom = context.getEndpoint(ClientRoutes.VSOM_ENDPOINT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(vsom, VsomServerService.class);
	}

	/**
	 * The caller uses this blocking proxy twice: once inside CSPAlertStoreService and once as the
	 * target of AsyncProxy.
	 */
	private static AlertStoreService createEpicAlertStoreService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ALERT_STORE_ENDPOINT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, AlertStoreService.class);

	}

	/**
	 * Only an async proxy is made, with TimeServiceService as its blocking interface.
	 * CSPTimeService then exposes it as a TimeService bound to the receiver and context.
	 */
	private static TimeService createTimeService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.TIME_SERVICE_OUTIN_URL);
		TimeServiceAsync serviceAsync = AsyncProxyHelper.createProxy(endpoint, TimeServiceService.class, TimeServiceAsync.class);
		return new CSPTimeService(serviceAsync, receiver, context);
	}

	/**
	 * Builds three layers: a blocking proxy of OobReplicableHierarchyMonitorModel, a
	 * CSPHierarchyMonitorModel that adds the receiver and context, and a
	 * ReplicatedHierarchyMonitorModel on top, which is what the caller receives.
	 */
	private static ReplicatedHierarchyMonitorModel createHierarchyMonitorModel(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.HIERARCHY_MONITOR_MODEL_SERVICE_OUTIN_URL);
		OobReplicableHierarchyMonitorModel remoteMonitorModel = ProxyHelper.createProxy(endpoint, OobReplicableHierarchyMonitorModel.class);
		// Reassigning the variable compiles because CSPHierarchyMonitorModel is itself an
		// OobReplicableHierarchyMonitorModel. From here on the raw proxy is reachable only through
		// the CSP layer.
		remoteMonitorModel = new CSPHierarchyMonitorModel(remoteMonitorModel, receiver, context);
		return new ReplicatedHierarchyMonitorModel(remoteMonitorModel);
	}

	/**
	 * The async and blocking IP address property helpers resolve the same endpoint constant, so a
	 * change to IP_ADDRESS_PROPERTIES_OUTIN_URL moves both.
	 */
	private static IpAddressPropertiesServiceAsync createIpAddressPropertiesServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IP_ADDRESS_PROPERTIES_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, IpAddressPropertiesService.class, IpAddressPropertiesServiceAsync.class);
	}

	/**
	 * Blocking counterpart of the helper above. The caller passes both results into
	 * IpAddressPropertiesRemote together.
	 */
	private static IpAddressPropertiesService createIpAddressPropertiesService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IP_ADDRESS_PROPERTIES_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, IpAddressPropertiesService.class);
	}
	
	/**
	 * The application group helpers share APPLICATION_GROUP_PROPERTIES_OUTIN_URL. The async form
	 * pairs ApplicationGroupPropertiesService with its async interface.
	 */
	private static ApplicationGroupPropertiesServiceAsync createApplicationGroupPropertiesServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.APPLICATION_GROUP_PROPERTIES_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ApplicationGroupPropertiesService.class, ApplicationGroupPropertiesServiceAsync.class);
	}

	/**
	 * Blocking application group proxy, handed with the async one into
	 * ApplicationGroupPropertiesRemote.
	 */
	private static ApplicationGroupPropertiesService createApplicationGroupPropertiesService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.APPLICATION_GROUP_PROPERTIES_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ApplicationGroupPropertiesService.class);
	}

	/**
	 * The user defined entity property helpers share one endpoint and are both passed into
	 * UserDefinedEntityPropertiesRemote.
	 */
	private static UserDefinedEntityPropertiesServiceAsync createUserDefinedEntityPropertiesServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.USER_DEFINED_ENTITY_PROPERTIES_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, UserDefinedEntityPropertiesService.class, UserDefinedEntityPropertiesServiceAsync.class);
	}

	/**
	 * Blocking form of the user defined entity properties proxy.
	 */
	private static UserDefinedEntityPropertiesService createUserDefinedEntityPropertiesService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.USER_DEFINED_ENTITY_PROPERTIES_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, UserDefinedEntityPropertiesService.class);
	}

	/**
	 * Returns the blocking proxy that CSPHistoricalDeviceInfoClientServerManagerService2 wraps
	 * together with its stream list.
	 */
	private static HistoricalDeviceInfoClientServerManagerService2 createHistoricalDeviceInformationService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.HISTORICAL_DEVICE_INFORMATION_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, HistoricalDeviceInfoClientServerManagerService2.class);
	}

	/**
	 * The only helper that takes the node manager, and it rejects a null one. It wraps an async
	 * proxy in CSPFlowCollectorBufferStatusManager together with the receiver, the context and
	 * that manager.
	 */
	private static FlowCollectorBufferStatusManagerService createFlowCollectorBufferStatusManagerService(CamelContext context, ClientStreamReceiver receiver, NodeManager nodeManager) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		if (nodeManager == null) {
			throw new IllegalArgumentException("nodeManager is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_OUTIN_URL);
		FlowCollectorBufferStatusManagerServiceAsync serviceAsync = AsyncProxyHelper.createProxy(endpoint, FlowCollectorBufferStatusManagerService.class, FlowCollectorBufferStatusManagerServiceAsync.class);
		return new CSPFlowCollectorBufferStatusManager(serviceAsync, receiver, context, nodeManager);
	}

	/**
	 * Wraps the blocking data management proxy in CSPDataManagement and returns the wrapper typed
	 * as DataManagementService.
	 */
	private static DataManagementService createDataManagementService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.DATA_MANAGEMENT_OUTIN_URL);
		DataManagementService service = ProxyHelper.createProxy(endpoint, DataManagementService.class);
		return new CSPDataManagement(service);
	}

	/**
	 * Builds both proxy forms on a single endpoint and passes them, with the receiver and context,
	 * to CSPAppMailer.
	 */
	private static AppMailerService createAppMailerService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.APP_MAILER_OUTIN_URL);
		AppMailerService service = ProxyHelper.createProxy(endpoint, AppMailerService.class);
		AppMailerServiceAsync serviceAsync = AsyncProxyHelper.createProxy(endpoint, AppMailerService.class, AppMailerServiceAsync.class);
		return new CSPAppMailer(service, serviceAsync, receiver, context);
	}

	/**
	 * Takes the client actions and preferences ahead of the context and receiver, and forwards
	 * them to CSPAlertsManager along with both alerts manager proxies built on one endpoint.
	 */
	private static CSPAlertsManager createCSPAlertsManager(ClientActions clientActions, ClientPreferences clientPreferences, CamelContext context,
			ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ALERTS_MANAGER_OUTIN_URL);
		AlertsManagerService service = ProxyHelper.createProxy(endpoint, AlertsManagerService.class);
		AlertsManagerServiceAsync serviceAsync = AsyncProxyHelper.createProxy(endpoint, AlertsManagerService.class, AlertsManagerServiceAsync.class);
		return new CSPAlertsManager(clientActions, clientPreferences, service, serviceAsync, receiver, context);
	}

	/**
	 * The flow color mapping helpers share one endpoint; both results go into
	 * FlowColorMappingManagerRemote.
	 */
	private static FlowColorMappingManagerServiceAsync createFlowColorMappingManagerServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.FLOW_COLOR_MAPPING_MANAGER_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, FlowColorMappingManagerService.class, FlowColorMappingManagerServiceAsync.class);
	}

	/**
	 * Blocking form of the flow color mapping proxy.
	 */
	private static FlowColorMappingManagerService createFlowColorMappingManagerService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.FLOW_COLOR_MAPPING_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, FlowColorMappingManagerService.class);
	}

	/**
	 * Uses the same three-layer shape as the monitor model: a blocking proxy, a CSP replicable
	 * layer bound to the receiver and context, and a ReplicatedCustomApplicationsManager on top.
	 */
	private static CustomApplicationsManager createCustomApplicationsManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.CUSTOM_APPLICATIONS_MANAGER_OUTIN_URL);
		OobReplicableCustomApplicationsManager remoteCustomApplicationsManager = ProxyHelper.createProxy(endpoint, OobReplicableCustomApplicationsManager.class);
		remoteCustomApplicationsManager = new CSPReplicableCustomApplicationsManager(remoteCustomApplicationsManager, receiver, context);

		return new ReplicatedCustomApplicationsManager(remoteCustomApplicationsManager);
	}

	/**
	 * Public, so code outside this class can build one. Each call returns a new
	 * CSPNbarPortManager, and createClientServices later sets ClientServices only on the instance
	 * it made itself.
	 */
	public static CSPNbarPortManager createNbarPortManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.NBAR_PORT_MANAGER_OUTIN_URL);
		NbarPortManager service = ProxyHelper.createProxy(endpoint, NbarPortManager.class);
		return new CSPNbarPortManager(service);
	}

	/**
	 * Both SDF helpers resolve SDF_CONFIG_MANAGER_SERVICE_OUTIN_URL. The blocking proxy goes to
	 * both ConfigManagerRemote and the adapter.
	 */
	private static SdfConfigManagerService createSdfConfigManagerService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.SDF_CONFIG_MANAGER_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, SdfConfigManagerService.class);
	}

	/**
	 * The async SDF proxy is passed to ConfigManagerRemote and also to every report service and
	 * the report manager.
	 */
	private static SdfConfigManagerServiceAsync createSdfConfigManagerServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.SDF_CONFIG_MANAGER_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, SdfConfigManagerService.class, SdfConfigManagerServiceAsync.class);
	}

	/**
	 * The license helpers share one endpoint, and both results go into CSPLicenseProperties before
	 * load() is called.
	 */
	private static LicensePropertiesService createLicensePropertiesService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LICENSE_PROPERTIES_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, LicensePropertiesService.class);
	}

	/**
	 * Async form of the license properties proxy.
	 */
	private static LicensePropertiesServiceAsync createLicensePropertiesServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LICENSE_PROPERTIES_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, LicensePropertiesService.class, LicensePropertiesServiceAsync.class);
	}

	/**
	 * The annotation helpers share one endpoint. The blocking form is the one given to
	 * CSPAnnotationManagerImpl.
	 */
	private static AnnotationManagerService createAnnotationManagerService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ANNOTATION_MANAGER_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, AnnotationManagerService.class);
	}

	/**
	 * Async form of the annotation manager proxy.
	 */
	private static AnnotationManagerServiceAsync createAnnotationManagerServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ANNOTATION_MANAGER_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, AnnotationManagerService.class, AnnotationManagerServiceAsync.class);
	}

	/**
	 * The three QoS data helpers differ only in endpoint constant and event type argument. Because
	 * the class literals are raw, the event type in the return type comes from this declaration
	 * alone.
	 */
	private static DataServiceAsync<QosChartDataEvent, DataRequest, DataRequest> createQosDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * Same DataService interfaces as the QoS chart helper, on the destination report data
	 * endpoint.
	 */
	private static DataServiceAsync<QosChartDataEvent, DataRequest, DataRequest> createQosDestinationReportDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_DESTINATION_REPORT_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * Same DataService interfaces again, typed for QosClassChartDataEvent, on the QoS class data
	 * endpoint.
	 */
	private static DataServiceAsync<QosClassChartDataEvent, DataRequest, DataRequest> createQosClassDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_CLASS_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * Checks all three arguments, including the current user manager. It then wraps an async
	 * proxy, with IpslaManagerService as the blocking interface, in CSPIpslaManager.
	 */
	private static IpslaManager createIpslaManager(CamelContext context, ClientStreamReceiver receiver, CurrentUserManager currentUserManager) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		if (currentUserManager == null) {
			throw new IllegalArgumentException("currentUserManager is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_MANAGER_OUTIN_URL);
		IpslaManagerAsync ipslaManagerAsync = AsyncProxyHelper.createProxy(endpoint, IpslaManagerService.class, IpslaManagerAsync.class);
		return new CSPIpslaManager(ipslaManagerAsync, receiver, context, currentUserManager);
	}

	/**
	 * The IP SLA chart data proxy follows the QoS data helpers, typed for IpslaChartDataEvent.
	 */
	private static DataServiceAsync<IpslaChartDataEvent, DataRequest, DataRequest> createIpslaDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * The misc polling data proxy follows the same shape, typed for MiscPollingChartDataEvent.
	 */
	private static DataServiceAsync<MiscPollingChartDataEvent, DataRequest, DataRequest> createMiscPollingDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.MISC_POLLING_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * An async bandwidth proxy wrapped in CSPBandwidthService with the receiver and context. The
	 * wrapper is returned as a BandwidthService.
	 */
	private static BandwidthService createBandwidthService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.BANDWIDTH_SERVICE_OUTIN_URL);
		BandwidthServiceAsync bandwidthServiceAsync = AsyncProxyHelper.createProxy(endpoint, BandwidthService.class, BandwidthServiceAsync.class);
		return new CSPBandwidthService(bandwidthServiceAsync, receiver, context);
	}

	/**
	 * The device data proxy, typed for DeviceCpuMemDataEvent, feeds DeviceDataControllerImpl.
	 */
	private static DataServiceAsync<DeviceCpuMemDataEvent, DataRequest, DataRequest> createDeviceDataService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.DEVICE_DATA_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataService.class, DataServiceAsync.class);
	}

	/**
	 * Pairs IpslaDashboardService with its async interface on the dashboard endpoint.
	 */
	private static IpslaDashboardServiceAsync createIpslaDashboardDataServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_DASHBOARD_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, IpslaDashboardService.class, IpslaDashboardServiceAsync.class);
	}

	/**
	 * Plain blocking proxy for show commands, with no wrapper.
	 */
	private static ShowCommandManager createShowCommandManager(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.SHOW_COMMAND_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ShowCommandManager.class);
	}

	/**
	 * Returns the bare MIB viewer proxy. ClientMibViewerControllerImpl adds the receiver, context,
	 * time service and SDF store in the caller.
	 */
	private static MibViewerControllerService createMibViewerController(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.MIB_VIEWER_CONTROLLER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, MibViewerControllerService.class);
	}

	/**
	 * Builds four layers: a blocking proxy, a CSP replicable layer with the receiver and context,
	 * a ReplicatedDeviceConfigManager, and the PromptingDeviceConfigManager on the outside, which
	 * is the only layer the caller sees.
	 */
	private static PromptingDeviceConfigManager createDeviceConfigManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.DEVICE_CONFIG_MANAGER_OUTIN_URL);
		OobReplicableDeviceConfigManager remoteDeviceConfigManager = ProxyHelper.createProxy(endpoint, OobReplicableDeviceConfigManager.class);
		remoteDeviceConfigManager = new CSPReplicableDeviceConfigManager(remoteDeviceConfigManager, receiver, context);
		DeviceConfigManager replicatedDeviceConfigManager = new ReplicatedDeviceConfigManager(remoteDeviceConfigManager);

		return new PromptingDeviceConfigManager(replicatedDeviceConfigManager);
	}

	/**
	 * Blocking proxy that ClientToServerRttService wraps in the caller.
	 */
	private static ClientToServerRtt createClientToServerRTT(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.CLIENT_TO_SERVER_RTT_OUTING_URL);
		return ProxyHelper.createProxy(endpoint, ClientToServerRtt.class);
	}

	/**
	 * Plain blocking proxy for SNMP data retrieval, with no wrapper.
	 */
	private static SnmpDataRetriever createSnmpDataRetriever(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.SNMP_DATA_RETRIEVER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, SnmpDataRetriever.class);
	}

	/**
	 * Blocking proxy on the connection settings endpoint.
	 */
	private static ConnectionSettingsManager createConnectionSettingsManager(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.CONNECTION_SETTINGS_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ConnectionSettingsManager.class);
	}

	/**
	 * Blocking proxy on the current user connection settings endpoint, separate from the general
	 * connection settings one.
	 */
	private static CurrentUserConnectionSettingsManager createCurrentUserConnectionSettingsManager(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.CURRENT_USER_CONNECTION_SETTINGS_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, CurrentUserConnectionSettingsManager.class);
	}

	/**
	 * The async NF proxy on NF_SERVICE_OUTIN_URL, with no CSP layer.
	 */
	private static NFServiceAsync createNFServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NF_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, NFService.class, NFServiceAsync.class);
	}

	/**
	 * The blocking NF proxy on the same endpoint, wrapped in CSPNFService with the receiver and
	 * context. Every NF consumer in createClientServices gets this wrapper together with the async
	 * proxy.
	 */
	private static NFService createNFService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NF_SERVICE_OUTIN_URL);
		NFService remoteNFService = ProxyHelper.createProxy(endpoint, NFService.class);
		NFService localNFService = new CSPNFService(remoteNFService, receiver, context);
		return localNFService;
	}

	/**
	 * Builds both proxy forms on one endpoint and wraps them in CSPNFSystemDashboardService.
	 */
	private static NFSystemDashboardService createNFSystemDashboardService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.NF_SYSTEM_DASHBOARD_SERVICE_OUTIN_URL);
		NFSystemDashboardService service = ProxyHelper.createProxy(endpoint, NFSystemDashboardService.class);
		NFSystemDashboardServiceAsync serviceAsync = AsyncProxyHelper.createProxy(endpoint, NFSystemDashboardService.class, NFSystemDashboardServiceAsync.class);
		return new CSPNFSystemDashboardService(service, serviceAsync, receiver, context);
	}

	/**
	 * Wraps the blocking alerts dashboard proxy in CSPAlertsDashboardService with the receiver and
	 * context.
	 */
	private static AlertsDashboardService createAlertsDashboardService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.ALERTS_DASHBOARD_SERVICE_OUTIN_URL);
		AlertsDashboardService service = ProxyHelper.createProxy(endpoint, AlertsDashboardService.class);
		return new CSPAlertsDashboardService(service, receiver, context);
	}

	/**
	 * Blocking QoS report proxy; QoSController takes it together with the async form.
	 */
	private static QosReportService createQoSService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, QosReportService.class);
	}

	/**
	 * QoSServiceAsync is paired with QosReportService as its blocking interface, on the same
	 * endpoint.
	 */
	private static QoSServiceAsync createQoSServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, QosReportService.class, QoSServiceAsync.class);
	}

	/**
	 * Async routing proxy on ROUTING_SERVICE_OUTIN_URL, used by RoutingController.
	 */
	private static RoutingServiceAsync createRoutingServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, RoutingService.class, RoutingServiceAsync.class);
	}

	/**
	 * The data management job helpers share one endpoint; both feed DataManagementJobController.
	 */
	private static DataManagementJobService createDataManagementJobService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.DATA_MANAGEMENT_JOB_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, DataManagementJobService.class);
	}

	/**
	 * Async form of the data management job proxy.
	 */
	private static DataManagementJobServiceAsync createDataManagementJobServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.DATA_MANAGEMENT_JOB_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, DataManagementJobService.class, DataManagementJobServiceAsync.class);
	}

	/**
	 * Blocking proxy for NF display filters. The filter manager pairs it with the stream list.
	 */
	private static NFDisplayFilterService createNFDisplayFilterService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NF_DISPLAY_FILTER_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, NFDisplayFilterService.class);
	}

	/**
	 * Uses a two-layer shape: a blocking proxy wrapped in CSPDiscoveryManager with the receiver
	 * and context. The discovery, remote properties, Iwan semantics, mediatrace and LAN detailed
	 * polling helpers all follow it.
	 */
	private static DiscoveryManager createDiscoveryManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.DISCOVERY_MANAGER_OUTIN_URL);
		DiscoveryManager remoteDiscoveryManager = ProxyHelper.createProxy(endpoint, DiscoveryManager.class);
		DiscoveryManager localDiscoveryManager = new CSPDiscoveryManager(remoteDiscoveryManager, receiver, context);
		return localDiscoveryManager;
	}

	/**
	 * Wraps the remote properties proxy in CSPRemotePropertiesService and returns the wrapper as a
	 * RemotePropertiesService.
	 */
	private static RemotePropertiesService createRemotePropertiesService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.REMOTE_PROPERTIES_SERVICE_OUTIN_URL);
		RemotePropertiesService remotePropertiesService = ProxyHelper.createProxy(endpoint, RemotePropertiesService.class);
		RemotePropertiesService localRemotePropertiesService = new CSPRemotePropertiesService(remotePropertiesService, receiver, context);
		return localRemotePropertiesService;
	}

	/**
	 * Wraps the Iwan semantics proxy in CSPIwanSemanticsService and returns the wrapper typed as
	 * IwanSemanticsService.
	 */
	private static IwanSemanticsService createIwanSemanticsService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IWAN_SEMANTICS_SERVICE_OUTIN_URL);
		IwanSemanticsService iwanSemanticsService = ProxyHelper.createProxy(endpoint, IwanSemanticsService.class);
		IwanSemanticsService localRemotePropertiesService = new CSPIwanSemanticsService(iwanSemanticsService, receiver, context);
		return localRemotePropertiesService;
	}

	/**
	 * Wraps the mediatrace proxy in CSPMediatraceManager.
	 */
	private static MediatraceManager createMediatraceManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.MEDIATRACE_MANAGER_OUTIN_URL);
		MediatraceManager remoteManager = ProxyHelper.createProxy(endpoint, MediatraceManager.class);
		MediatraceManager localManager = new CSPMediatraceManager(remoteManager, receiver, context);
		return localManager;
	}

	/**
	 * Wraps the LAN detailed polling proxy in CSPLanDetailedPollingManager.
	 */
	private static LanDetailedPollingManager createLanDetailedPollingManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LAN_DETAILED_POLLING_MANAGER_OUTIN_URL);
		LanDetailedPollingManager remoteManager = ProxyHelper.createProxy(endpoint, LanDetailedPollingManager.class);
		LanDetailedPollingManager localManager = new CSPLanDetailedPollingManager(remoteManager, receiver, context);
		return localManager;
	}

	/**
	 * The forwarding table helpers share one endpoint; both results go into
	 * CSPForwardingTableManager.
	 */
	private static ForwardingTableManagerService createForwardingTableManagerService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.FORWARDING_TABLE_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ForwardingTableManagerService.class);
	}

	/**
	 * Async form of the forwarding table proxy.
	 */
	private static ForwardingTableManagerServiceAsync createForwardingTableManagerServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.FORWARDING_TABLE_MANAGER_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ForwardingTableManagerService.class, ForwardingTableManagerServiceAsync.class);
	}

	/**
	 * The only routing manager proxy made; CSPRoutingManager takes nothing else.
	 */
	private static RoutingManagerServiceAsync createRoutingManagerServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_MANAGER_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, RoutingManagerService.class, RoutingManagerServiceAsync.class);
	}

	/**
	 * Blocking proxy that CSPConfigModelCache wraps together with its stream list.
	 */
	private static ConfigModelCacheService createConfigModelCacheService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.CONFIG_MODEL_CACHE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ConfigModelCacheService.class);
	}

	/**
	 * Blocking proxy that CSPGnoImageCache wraps together with the image folder and its stream
	 * list.
	 */
	private static GnoImageService createGnoImageService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.GNO_IMAGE_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, GnoImageService.class);
	}

	/**
	 * Plain blocking proxy for login settings, created outside any loading pair.
	 */
	private static LoginSettingsManager createLoginSettingsManager(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LOGIN_SETTINGS_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, LoginSettingsManager.class);
	}

	/**
	 * Uses the three-layer replication shape: a blocking proxy, a CSP replicable layer with the
	 * receiver and context, and a Replicated manager on top. The user account, DNS settings and
	 * current user helpers follow it.
	 */
	private static SessionSettingsManager createSessionSettingsManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.SESSION_SETTINGS_MANAGER_OUTIN_URL);
		OobReplicableSessionSettingsManager remoteSessionSettingsManager = ProxyHelper.createProxy(endpoint, OobReplicableSessionSettingsManager.class);
		remoteSessionSettingsManager = new CSPReplicableSessionSettingsManager(remoteSessionSettingsManager, receiver, context);

		return new ReplicatedSessionSettingsManager(remoteSessionSettingsManager);
	}

	/**
	 * Same three layers, for user accounts.
	 */
	private static UserAccountManager createUserAccountManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.USER_ACCOUNT_MANAGER_OUTIN_URL);
		OobReplicableUserAccountManager remoteUserAccountManager = ProxyHelper.createProxy(endpoint, OobReplicableUserAccountManager.class);
		remoteUserAccountManager = new CSPReplicableUserAccountManager(remoteUserAccountManager, receiver, context);

		return new ReplicatedUserAccountManager(remoteUserAccountManager);
	}

	/**
	 * Same three layers, for DNS settings.
	 */
	private static DnsSettingsManager createDnsSettingsManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.DNS_SETTINGS_MANAGER_OUTIN_URL);
		OobReplicableDnsSettingsManager remoteDnsSettingsManager = ProxyHelper.createProxy(endpoint, OobReplicableDnsSettingsManager.class);
		remoteDnsSettingsManager = new CSPReplicableDnsSettingsManager(remoteDnsSettingsManager, receiver, context);

		return new ReplicatedDnsSettingsManager(remoteDnsSettingsManager);
	}

	/**
	 * Same three layers, for the current user. This result is needed before the SDF config
	 * processor can be built.
	 */
	private static CurrentUserManager createCurrentUserManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.CURRENT_USER_MANAGER_OUTIN_URL);
		OobReplicableCurrentUserManager remoteCurrentUserManager = ProxyHelper.createProxy(endpoint, OobReplicableCurrentUserManager.class);
		remoteCurrentUserManager = new CSPReplicableCurrentUserManager(remoteCurrentUserManager, receiver, context);

		return new ReplicatedCurrentUserManager(remoteCurrentUserManager);
	}

	/**
	 * Plain blocking proxy for the device cache.
	 */
	private static DeviceCacheManager createDeviceCacheManager(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.DEVICE_CACHE_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, DeviceCacheManager.class);
	}

	/**
	 * Blocking proxy that CSPSystemTopologyLayout wraps before initLayouts is called.
	 */
	private static SystemTopologyLayoutService createSystemTopologyPersistorService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.SYSTEM_TOPOLOGY_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, SystemTopologyLayoutService.class);
	}

	/**
	 * Public; it wraps CSPAdvisorySource in AsyncProxy through the overload without executor
	 * arguments. The alert store and in-app alert wraps in createClientServices instead pass
	 * invocationExecutor and callbackExecutor.
	 */
	public static AdvisorySourceAsync createAdvisorySourceAsync(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ADVISORY_SOURCE_OUTIN_URL);
		AdvisorySource remoteAdvisorySource = ProxyHelper.createProxy(endpoint, AdvisorySource.class);
		return AsyncProxy.createProxy(new CSPAdvisorySource(remoteAdvisorySource, receiver, context), AdvisorySource.class, AdvisorySourceAsync.class);

	}

	/**
	 * Returns the CSPAlertSource itself. The caller makes the async wrapper from it, so both forms
	 * share one object.
	 */
	private static AlertSource createInAppAlertSource(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IN_APP_ALERT_SOURCE_OUTIN_URL);
		AlertSource remoteAlertSource = ProxyHelper.createProxy(endpoint, AlertSource.class);
		return new CSPAlertSource(remoteAlertSource, receiver, context);
	}

	/**
	 * Resolves LOGIN_URL rather than an OUTIN constant and returns a plain blocking proxy.
	 */
	public static LoginService createLoginService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LOGIN_URL);
		return ProxyHelper.createProxy(endpoint, LoginService.class);
	}

	/**
	 * Resolves the same LOGIN_URL, but passes the shared executor service and EDT_EXECUTOR
	 * explicitly to AsyncProxyHelper, unlike the other async helpers here.
	 */
	public static LoginServiceAsync createLoginServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LOGIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, LoginService.class, LoginServiceAsync.class, ThreadManagement.getSharedExecutorService(), SerialExecutors.EDT_EXECUTOR);
	}

	/**
	 * Blocking proxy that CSPIpSlaSystemTestManagerImpl wraps.
	 */
	private static IpSlaSystemTestManagerService createIpSlaSystemTestService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_SYSTEM_TEST_MANAGER_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, IpSlaSystemTestManagerService.class);
	}

	/**
	 * The IP SLA report helpers share one endpoint and feed CSPIpslaReportService.
	 */
	private static IpslaReportService createIpslaReportService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_REPORT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, IpslaReportService.class);
	}

	/**
	 * Async form of the IP SLA report proxy.
	 */
	private static IpslaReportServiceAsync createIpslaReportServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.IPSLA_REPORT_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, IpslaReportService.class, IpslaReportServiceAsync.class);
	}

	/**
	 * The report service helpers pass the raw ReportService.class, so their type arguments come
	 * only from the declared return type.
	 */
	private static ReportService<NetFlowReportRequest, NetFlowReportResult> createNetFlowReportService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NETFLOW_REPORT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ReportService.class);
	}

	/**
	 * Blocking QoS report proxy on QOS_REPORT_SERVICE_OUTIN_URL, typed for QoS report requests and
	 * results.
	 */
	private static ReportService<QosReportRequest, QosReportingResult> createQosReportService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_REPORT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ReportService.class);
	}

	/**
	 * The routing report helpers resolve ROUTING_SERVICE_OUTIN_URL, the same constant used by
	 * createRoutingService and createRoutingServiceAsync, so all four proxies target one endpoint.
	 */
	private static ReportService<RoutingReportRequest, RoutingReportResult> createRoutingReportService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, ReportService.class);
	}

	/**
	 * Async NF report proxy on NETFLOW_REPORT_SERVICE_OUTIN_URL, shared with the blocking form.
	 */
	private static ReportServiceAsync<NetFlowReportRequest, NetFlowReportResult> createNetFlowReportServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NETFLOW_REPORT_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ReportService.class, ReportServiceAsync.class);
	}

	/**
	 * Async QoS report proxy on the same endpoint as its blocking counterpart.
	 */
	private static ReportServiceAsync<QosReportRequest, QosReportingResult> createQosReportServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_REPORT_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ReportService.class, ReportServiceAsync.class);
	}

	/**
	 * Async routing report proxy, on the routing service endpoint as well.
	 */
	private static ReportServiceAsync<RoutingReportRequest, RoutingReportResult> createRoutingReportServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ReportService.class, ReportServiceAsync.class);
	}

	/**
	 * Async schedule proxy. It is used both by CSPReportScheduler and directly for the report
	 * resources download.
	 */
	private static ReportScheduleServiceAsync createReportScheduleServiceAsync(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.REPORT_SCHEDULE_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ReportScheduleService.class, ReportScheduleServiceAsync.class);
	}

	/**
	 * An async routing neighbor proxy wrapped in CSPRoutingNeighborService with the receiver and
	 * context.
	 */
	private static RoutingNeighborService createRoutingNeighborService(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_NEIGHBOR_SERVICE_OUTIN_URL);
		RoutingNeighborServiceAsync routingNeighborServiceAsync = AsyncProxyHelper.createProxy(endpoint, RoutingNeighborService.class, RoutingNeighborServiceAsync.class);
		return new CSPRoutingNeighborService(routingNeighborServiceAsync, receiver, context);
	}

	/**
	 * Blocking QoS query engine proxy that CSPQosQueryEngine wraps.
	 */
	private static QosQueryEngine createQosQueryEngine(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.QOS_QUERY_ENGINE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, QosQueryEngine.class);
	}

	/**
	 * Plain blocking proxy for the current user's widget dashboard.
	 */
	private static CurrentUserWidgetDashboardService createWidgetDashboardService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.WIDGET_DASHBOARD_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, CurrentUserWidgetDashboardService.class);
	}

	/**
	 * Plain blocking proxy for LAN reports.
	 */
	private static LanReportService createLanReportService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LAN_REPORT_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, LanReportService.class);
	}

	/**
	 * Plain blocking proxy for the LAN service, created outside any loading pair.
	 */
	private static LanService createLanService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LAN_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, LanService.class);
	}

	/**
	 * Takes the receiver first and the context second, and wraps an async resolver proxy in
	 * CSPLanResolverService.
	 */
	private static LanResolverService createLanResolverService(ClientStreamReceiver receiver, CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LAN_RESOLVER_SERVICE_OUTIN_URL);
		LanResolverServiceAsync lanResolverServiceAsync = AsyncProxyHelper.createProxy(endpoint, LanResolverService.class, LanResolverServiceAsync.class);
		return new CSPLanResolverService(lanResolverServiceAsync, receiver, context);
	}

	/**
	 * Same argument order as the resolver helper; it wraps an async STP proxy in CSPLanStpService.
	 */
	private static LanStpService createLanStpService(ClientStreamReceiver receiver, CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.LAN_STP_SERVICE_OUTIN_URL);
		LanStpServiceAsync lanStpServiceAsync = AsyncProxyHelper.createProxy(endpoint, LanStpService.class, LanStpServiceAsync.class);
		return new CSPLanStpService(lanStpServiceAsync, receiver, context);
	}

	/**
	 * Returns the async colors proxy directly. CSPColorsService in the caller adds the receiver
	 * and context.
	 */
	private static ColorsServiceAsync createColorsService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NBAR_PROTOCOL_COLORS_SERVICE_OUTIN_URL);
		return AsyncProxyHelper.createProxy(endpoint, ColorsService.class, ColorsServiceAsync.class);
	}

	/**
	 * Blocking routing proxy on ROUTING_SERVICE_OUTIN_URL, passed with the async form into
	 * RoutingController.
	 */
	private static RoutingService createRoutingService(CamelContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Endpoint endpoint = context.getEndpoint(ClientRoutes.ROUTING_SERVICE_OUTIN_URL);
		return ProxyHelper.createProxy(endpoint, RoutingService.class);
	}

	/**
	 * Uses the three replication layers. The result is needed by SdfConfigManagerImpl and the flow
	 * collector buffer status manager.
	 */
	private static NodeManager createNodeManager(CamelContext context, ClientStreamReceiver receiver) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		Endpoint endpoint = context.getEndpoint(ClientRoutes.NODE_MANAGER_OUTIN_URL);
		OobReplicableNodeManager remoteNodeManager = ProxyHelper.createProxy(endpoint, OobReplicableNodeManager.class);
		remoteNodeManager = new CSPReplicableNodeManager(remoteNodeManager, receiver, context);
		return new ReplicatedNodeManager(remoteNodeManager);
	}

	/**
	 * Wraps the remote group proxy in CSPServerGroupService and then in ClientGroupServiceImpl.
	 * That outer layer also takes the local SDF store, the monitor model and the current user
	 * manager given by the caller.
	 */
	private static ClientGroupService createGroupService(CamelContext context, ClientStreamReceiver receiver, SdfConfigManager configManager,
			HierarchyMonitorModel monitorModel, CurrentUserManager currentUserManager) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		Endpoint endpoint = context.getEndpoint(ClientRoutes.GROUP_SERVICE_OUTIN_URL);
		OobReplicableGroupService remoteGroupService = ProxyHelper.createProxy(endpoint, OobReplicableGroupService.class);
		remoteGroupService = new CSPServerGroupService(remoteGroupService, receiver, context);

		return new ClientGroupServiceImpl(remoteGroupService, configManager, monitorModel, currentUserManager);
	}
}
