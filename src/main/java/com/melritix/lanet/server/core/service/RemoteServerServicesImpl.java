/*
 * Assembles the server's remotely exposed services in one constructor pass, then hands them out
 * through getters that only return fields. Many injected collaborators are wrapped in SSP or
 * SSPReplicable objects that also receive the shared ClientStreamSender. Others are stored exactly
 * as passed in. A few internal bundles are built here and shared by several wrappers: NetFlow
 * server services, QoS data services, IP SLA services, LAN services, data management and report
 * scheduling. Order matters because later steps read fields assigned earlier, and constructor
 * parameters shadow same-named fields. The constructor also starts the report scheduler, registers
 * listeners on the user manager, the LAN resolver and the STP service, may post a persistent
 * advisory about web server configuration, and registers a report execution task factory.
 */
package com.melritix.lanet.server.core.service;

import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.advisory.AdvisorySource;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.client_server_rtt.ClientToServerRtt;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestService;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.lan.NodeLanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.SSPLanDetailedPollingManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.mediatrace.SSPMediatraceManager;
import com.melritix.lanet.commons.core.msi.MsiEndpointImplService;
import com.melritix.lanet.commons.core.msi.SSPMsiEndpointService;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.vsom.SSPVsomService;
import com.melritix.lanet.commons.core.vsom.VsomService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerService;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.RoutingManagerService;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.remote.service.TimeServiceService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesService;
import com.melritix.lanet.remote.service.ConfigModelCacheService;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.remote.service.FlowColorMappingManagerService;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;
import com.melritix.lanet.remote.service.NFDisplayFilterService;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.remote.service.ServerBackupService;
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.server.analyticsnode.connection.ConnectionFileExport;
import com.melritix.lanet.server.analyticsnode.connection.ConnectionFileExportServerImpl;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.advisory.SSPAdvisorySource;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.alerts.SSPAlertSource;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.capability.SSPCapabilityAccessService;
import com.melritix.lanet.server.core.client_server_rtt.ServerClientToServerRttService;
import com.melritix.lanet.server.core.colors.SSPColorsService;
import com.melritix.lanet.server.core.deviceconfig.manager.OobReplicableNodeDeviceConfigManager;
import com.melritix.lanet.server.core.deviceconfig.manager.SSPReplicableDeviceConfigManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryConfigurationManager;
import com.melritix.lanet.server.core.devicediscovery.SSPDiscoveryManager;
import com.melritix.lanet.server.core.dns.SSPReplicableDnsSettingsManager;
import com.melritix.lanet.server.core.epic.SSPAlertStoreService;
import com.melritix.lanet.server.core.lan.LanServerServices;
import com.melritix.lanet.server.core.lan.ServerLanResolverService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.node.services.DataManagementServerServices;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.node.services.SSPAlertsDashboardService;
import com.melritix.lanet.server.core.node.services.SSPAlertsManager;
import com.melritix.lanet.server.core.node.services.SSPAnnotationManager;
import com.melritix.lanet.server.core.node.services.SSPAppMailer;
import com.melritix.lanet.server.core.node.services.SSPApplicationGroupProperties;
import com.melritix.lanet.server.core.node.services.SSPBandwidthService;
import com.melritix.lanet.server.core.node.services.SSPConfigModelCache;
import com.melritix.lanet.server.core.node.services.SSPDataManagement;
import com.melritix.lanet.server.core.node.services.SSPDeviceDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPFlowCollectorBufferStatusManagerService;
import com.melritix.lanet.server.core.node.services.SSPFlowColorMappingManager;
import com.melritix.lanet.server.core.node.services.SSPForwardingTableManager;
import com.melritix.lanet.server.core.node.services.SSPGnoImageService;
import com.melritix.lanet.server.core.node.services.SSPHistoricalDeviceInfoClientServerManagerService;
import com.melritix.lanet.server.core.node.services.SSPIpAddressProperties;
import com.melritix.lanet.server.core.node.services.SSPIpSlaSystemTestManager;
import com.melritix.lanet.server.core.node.services.SSPIpslaChartDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPIpslaManager;
import com.melritix.lanet.server.core.node.services.SSPLanResolverService;
import com.melritix.lanet.server.core.node.services.SSPLanService;
import com.melritix.lanet.server.core.node.services.SSPLanStpService;
import com.melritix.lanet.server.core.node.services.SSPLicenseProperties;
import com.melritix.lanet.server.core.node.services.SSPMibViewerController;
import com.melritix.lanet.server.core.node.services.SSPMiscPollingChartDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPNFDisplayFilterService;
import com.melritix.lanet.server.core.node.services.SSPNFService;
import com.melritix.lanet.server.core.node.services.SSPNFSystemDashboardService;
import com.melritix.lanet.server.core.node.services.SSPNbarPortManager;
import com.melritix.lanet.server.core.node.services.SSPQosClassDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPQosDataServiceImpl;
import com.melritix.lanet.server.core.node.services.SSPQosReportService;
import com.melritix.lanet.server.core.node.services.SSPReplicableCustomApplicationsManager;
import com.melritix.lanet.server.core.node.services.SSPReplicableHierarchyMonitorModel;
import com.melritix.lanet.server.core.node.services.SSPRoutingManager;
import com.melritix.lanet.server.core.node.services.SSPRoutingNeighborService;
import com.melritix.lanet.server.core.node.services.SSPRoutingService;
import com.melritix.lanet.server.core.node.services.SSPSdfConfigManager;
import com.melritix.lanet.server.core.node.services.SSPTimeService;
import com.melritix.lanet.server.core.node.services.SSPTopologyLayoutService;
import com.melritix.lanet.server.core.node.services.SSPUserDefinedEntityProperties;
import com.melritix.lanet.server.core.pfr.SSPIwanSemanticsService;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.qos.SSPQosQueryEngine;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.remote.properties.SSPRemotePropertiesService;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionTaskFactory;
import com.melritix.lanet.server.core.resources.GnoImageManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.security.authc.ApiTokenManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginSettingsManagerImpl;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.core.services.ReplicateAnnotationManager;
import com.melritix.lanet.server.core.services.ReplicateFlowColorMappingManager;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.session.SSPReplicableSessionSettingsManager;
import com.melritix.lanet.server.core.session.SessionSettingsManagerImpl;
import com.melritix.lanet.server.core.settings.CurrentUserConnectionSettingsManagerImpl;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableApplicationGroupProperties;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServicesImpl;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.SSPIpslaDashboardManager;
import com.melritix.lanet.server.core.tech.ipsla.reporting.SSPIpslaReportService;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFactory;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigService;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServicesImpl;
import com.melritix.lanet.server.core.tech.reporting.ReportEmailNotifier;
import com.melritix.lanet.server.core.tech.reporting.ReportScheduleServices;
import com.melritix.lanet.server.core.tech.reporting.SSPReportScheduler;
import com.melritix.lanet.server.core.topology.OobReplicableGroupService;
import com.melritix.lanet.server.core.topology.SSPServerGroupService;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.SystemTopologyLayoutWriter;
import com.melritix.lanet.server.core.user.CurrentUserManagerImpl;
import com.melritix.lanet.server.core.user.SSPReplicableCurrentUserManager;
import com.melritix.lanet.server.core.user.SSPReplicableUserAccountManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManager;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.management.service.ManagementDebugService;
import com.melritix.lanet.server.management.service.ManagementDebugServiceImpl;
import com.melritix.lanet.server.management.service.ManagementToServerDataService;
import com.melritix.lanet.server.management.service.ManagementToServerDataServiceImpl;
import com.melritix.lanet.server.management.service.ServerBackupServiceImpl;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.node.SSPReplicableNodeManager;

/**
 * Every field is final and set exactly once in the constructor, so the set of service instances is
 * fixed for the life of this object and each getter returns the same instance on every call.
 */
public class RemoteServerServicesImpl implements RemoteServerServices {
    /**
     * Holds the SSPTimeService wrapper built from the TimeService parameter, not the raw time
     * service, so getTimeService hands out the wrapper.
     */
    private final TimeServiceService timeService;

    /**
     * The raw replicated SDF config manager, stored as injected. Many helpers built in the
     * constructor receive this same object, while the next field is the separate
     * SSPSdfConfigManager wrapper that getConfigManagerService returns.
     */
    private final ReplicateSdfConfigManager configManager;
    private final SSPSdfConfigManager configManagerService;
    private final LicensePropertiesService licensePropertiesService;
    private final NFServerServices nfServerServices;
    private final QosReportService qosService;
    private final NFService nfService;
    private final NFSystemDashboardService nfSystemDashboardService;
    private final AlertsDashboardService alertsDashboardService;
    private final AnnotationManagerService annotationManagerService;
    /**
     * Wraps the hierarchy model after the constructor casts it to
     * OobReplicableHierarchyMonitorModel. The getter returns this wrapper, not the injected model.
     */
    private final OobReplicableHierarchyMonitorModel monitorModelService;
    /**
     * SSPServerGroupService wrapper around the injected ServerGroupService. The constructor passes
     * this wrapper, not the raw service, into NFServerServices and the QoS report service.
     */
    private final OobReplicableGroupService groupService;

    /**
     * The six chart data streams are each an SSP wrapper around one of the raw
     * DataStreamQueryService parameters, and all six share one QosServerDataServices bundle built
     * in the constructor.
     */
    private final DataStreamQueryService<QosChartDataEvent> qosDataService;
    /**
     * Built from the same arguments as qosDataService, but it is a separate object. This second
     * instance is the one handed to report scheduling.
     */
    private final DataStreamQueryService<QosChartDataEvent> qosDestinationReportDataService;
    private final DataStreamQueryService<QosClassChartDataEvent> qosClassDataService;
    private final DataStreamQueryService<IpslaChartDataEvent> ipslaChartDataService;
    private final DataStreamQueryService<MiscPollingChartDataEvent> miscPollingChartDataService;
    private final DataStreamQueryService<DeviceCpuMemDataEvent> deviceDataService;

    private final ConnectionSettingsManager connectionSettingsManager;
    private final DiscoveryManager discoveryManager;
    private final RemotePropertiesService remotePropertiesService;
    private final IwanSemanticsService iwanSemanticsService;
    private final MediatraceManager mediatraceManager;
    private final LanDetailedPollingManager lanDetailedPollingManager;
    private final IpAddressPropertiesService ipAddressPropertiesService;
    private final ApplicationGroupPropertiesService applicationGroupPropertiesService;
    private final UserDefinedEntityPropertiesService userDefinedEntityPropertiesService;
    private final SSPHistoricalDeviceInfoClientServerManagerService historicalDeviceInfoClientServerManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlowColorMappingManagerService flowColorMappingManagerService;
    private final CustomApplicationResolver customApplicationResolver;
    private final NbarPortManager nbarPortManager;
    private final AlertsManagerService alertsManagerService;

    private final FlowCollectorBufferStatusManagerService flowCollectorBufferStatusManagerService;
    private final SSPDataManagement dataManagement;
    private final AppMailerService appMailerService;
    private final ForwardingTableManagerService forwardingTableManagerService;
    private final SSPReplicableDeviceConfigManager deviceConfigManager;
    private final IpslaManagerService ipslaManager;
    private final BandwidthService bandwidthService;
    private final ConfigModelCacheService configModelCacheService;
    /**
     * The raw replicable session manager. It is also the base for the session settings, advisory,
     * discovery and capability services built in the constructor.
     */
    private final ReplicableSessionManager sessionManager;
    private final NFDisplayFilterService nfDisplayFilterService;
    private final DeviceCacheManager deviceCacheManager;
    private final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;
    private final AdvisorySource advisorySource;
    private final RoutingManagerService routingManagerService;
    private final SnmpDataRetriever snmpDataRetriever;
    private final LoginSettingsManager loginSettingsManager;
    private final OobReplicableSessionSettingsManager sessionSettingsManager;
    private final ShowCommandManager showCommandManager;
    private final SystemTopologyLayoutService systemTopologyLayoutService;
    /**
     * The user account, current user and DNS settings fields hold SSP wrappers. Inside the
     * constructor, the bare name userAccountManager still refers to the raw parameter, and that
     * raw object is what most helpers receive.
     */
    private final OobReplicableUserAccountManager userAccountManager;
    private final OobReplicableCurrentUserManager currentUserManager;
    private final OobReplicableDnsSettingsManager dnsSettingsManager;
    private final GnoImageService gnoImageService;
    private final StoredAuthenticationManager storedAuthenticationManager;
    private final LoginManager loginManager;
    private final MibViewerControllerService mibViewerController;
    private final ShutdownService shutdownService;
    private final ServerBackupService serverBackupService;
    private final SSPIpslaDashboardManager ipslaDashboardManager;
    private final SSPRoutingNeighborService routingNeighborService;
    private final SSPQosQueryEngine qosQueryEngine;
    private final SSPReportScheduler reportScheduler;
    private final AlertSource inAppAlertSource;
    private final IpSlaSystemTestService ipslaSystemTestService;
    private final SSPIpslaReportService ipslaReportService;
    private final CurrentUserWidgetDashboardService widgetDashboardService;

    private final ManagementDebugService managementDebugService;
    /**
     * Declared with the concrete implementation type, while getManagementToServerDataService
     * returns it through the ManagementToServerDataService interface.
     */
    private final ManagementToServerDataServiceImpl managementToServerDataService;
    private final LanReportService lanReportService;
    private final LanService lanService;
    private final LanResolverService lanResolverService;
    private final LanStpService lanStpService;
    private final SSPColorsService sspColorsService;
    private final RoutingService routingService;

    private final SSPMsiEndpointService msiEndpointService;
    /**
     * The SSP alert store service wrapper; the next field keeps the raw AlertStoreManager that the
     * wrapper was built on.
     */
    private final SSPAlertStoreService alertStoreService;
    private final AlertStoreManager alertStore;
    private final VsomService vsomService;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final ServerFlowLongTermReportConfigService serverFlowLongTermReportConfigService;
    /**
     * Holds the SSPReplicableNodeManager wrapper, which is assigned late in the constructor.
     * NFServerServices, built earlier, receives the raw nodeManager parameter instead.
     */
    private final OobReplicableNodeManager nodeManager;
    private final RemotingCertServerManager remotingCertServerManager;
    private final LogConsolidator logConsolidator;
    private final SSPCapabilityAccessService capabilityAccessService;
    private final FlowStoreMount flowStoreMount;
    private final OobReplicableCustomApplicationsManager customApplicationsManager;
    private final PortAssignmentsManager portAssignmentsManager;
    private final ReportExecutionManager reportExecutionManager;
    private final UserIdManager userIdManager;
    private final ClientToServerRtt clientToServerRtt;
    /**
     * Concrete server-side export object built around the injected ConnectionFileExport, exposed
     * by getConnectionFileExport through the interface type.
     */
    private final ConnectionFileExportServerImpl connectionFileExport;
    private final ReplicateIpAddressProperties replicateIpAddressProperties;

    /**
     * Builds every service in a fixed order. Parameters shadow fields of the same name, so a bare
     * name such as userAccountManager, nodeManager, timeService or lanResolverService means the
     * raw injected object. Names with no matching parameter, such as nfService, qosService,
     * groupService or currentUserManager, mean the field already assigned above. Reordering
     * assignments can therefore break compilation or change which object a helper receives. None
     * of the arguments are checked for null here.
     */
    public RemoteServerServicesImpl(ClientStreamSender sender,
                                    UserManager userManager,
                                    StoredAuthenticationManager storedAuthenticationManager,
                                    LoginManager loginManager,
                                    LdapAuthenticationManager ldapAuthenticationManager,
                                    ReplicateSdfConfigManager configManager,
                                    ConfigModelCache configModelCache,
                                    ForwardingTableManager forwardingTableManager,
                                    RoutingManager routingManager,
                                    ReplicableSessionManager sessionManager,
                                    ColorsService colorsService,
                                    NFDisplayFilterServerManager displayFilterManager,
                                    ReplicateAnnotationManager annotationManager,
                                    HierarchyMonitorModel hierarchyModel,
                                    ReplicateHistoricalDeviceInfoService historicalDeviceInfoService,
                                    TimeService timeService,
                                    FileLocations fileLocations,
                                    JobScheduler jobScheduler,
                                    OobReplicableCustomApplicationsManager customApplicationsManager,
                                    CustomApplicationResolver customApplicationResolver,
                                    PortAssignmentsManager portAssignmentsManager,
                                    FlowCollectorBufferStatusManager flowCollectorBufferStatusManager,
                                    ReplicateIpAddressProperties ipAddressProperties,
                                    CountryLookup countryLookup,
                                    ReplicateSitesManager sitesManager,
                                    ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
                                    SiteResolver siteResolver,
                                    ServerLanResolverService lanResolverService,
                                    DeviceCacheManager deviceCacheManager,
                                    SnmpDataRetriever snmpDataRetriever,
                                    ShowCommandManager showCommandManager,
                                    ConnectionSettingsManager connectionSettingsManager,
                                    OobReplicableNodeDeviceConfigManager deviceConfigManager,
                                    OobReplicableUserAccountManager userAccountManager,
                                    OobReplicableDnsSettingsManager dnsSettingsManager,
                                    ServerSettings serverSettings,
                                    UserConnectionSettingsManager userConnectionSettingsManager,
                                    AdvisoryManager advisoryManager,
                                    AdvisoryForwarder advisoryForwarder,
                                    DiscoveryManager discoveryManager,
                                    MediatraceManager mediatraceManager,
                                    NodeLanDetailedPollingManager lanDetailedPollingManager,
                                    AlertsManager alertsManager,
                                    AlertStoreManager alertStoreManager,
                                    IpslaManagerService ipslaManager,
                                    NodeBandwidthService bandwidthService,
                                    ReplicateFlowColorMappingManager flowColorMappingManager,
                                    AppMailer appMailer,
                                    AlertSource inAppAlertSource,
                                    MibViewerControllerService mibViewerController,
                                    SystemTopologyLayoutWriter systemTopologyLayoutWriter,
                                    GnoImageManager gnoImageManager,
                                    ShutdownService shutdownService,
                                    IpSlaSystemTestManagerService ipslaSystemTestManagerService,
                                    RoutingNeighborService routingNeighborService,
                                    QosQueryEngine qosQueryEngine,
                                    VsomService vsomService,
                                    MsiEndpointImplService msiEndpointService,
                                    LanReportService lanReportService,
                                    CurrentUserWidgetDashboardService currentUserWidgetDashboardService,
                                    LanStpService lanStpService,
                                    JobScheduler reportJobScheduler,
                                    ServerNodeDistributionService serverNodeDistributionService,
                                    ServerFlowLongTermReportConfigService serverFlowLongTermReportConfigService,
                                    OobReplicableNodeManager nodeManager,
                                    NbarPortManager nbarPortManager,
                                    DataStreamQueryService deviceDataService,
                                    DataStreamQueryService qosClassDataService,
                                    DataStreamQueryService qosDataService,
                                    DataStreamQueryService ipslaDataService,
                                    DataStreamQueryService miscPollingDataService,
                                    AlertsServerConfigManager alertsServerConfigManager,
                                    RemotingCertServerManager remotingCertServerManager,
                                    LogConsolidator logConsolidator,
                                    RemotePropertiesService remotePropertiesService,
                                    ReplicableApplicationGroupProperties applicationGroupPropertiesService,
                                    FlowStoreMount flowStoreMount,
                                    ApiTokenManager apiTokenManager,
                                    ServerBusinessHoursManager serverBusinessHoursManager,
                                    ServerGroupService serverGroupService,
                                    ReportExecutionManager reportExecutionManager,
                                    UserIdManager userIdManager,
                                    ServerLicensePropertiesService serverLicensePropertiesService,
                                    ClientStatisticsService clientStatisticsService,
                                    DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager,
                                    ConnectionFileExport connectionFileExport,
                                    PxGridSessionStorageManager pxGridSessionStorageManager,
                                    WanService wanService,
                                    SdAccessManager sdAccessManager,
                                    IpAddressNameResolver ipAddressNameResolver,
                                    FlexFilterEvaluator flexFilterEvaluator,
                                    FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                    CapacityService capacityService) {
        // A fresh debug service with no dependencies, created by this class rather than injected.
        this.managementDebugService = new ManagementDebugServiceImpl();
        // Login settings are assembled here from the login, stored-authentication and LDAP
        // managers and kept without a sender wrapper.
        this.loginSettingsManager = new LoginSettingsManagerImpl(loginManager, storedAuthenticationManager, ldapAuthenticationManager);
        // Stored as injected with no sender wrapper; the same holds for the config manager, SNMP
        // retriever and show-command manager on the next three lines.
        this.deviceCacheManager = deviceCacheManager;
        this.configManager = configManager;
        this.snmpDataRetriever = snmpDataRetriever;
        this.showCommandManager = showCommandManager;
        // From here the field holds the SSPTimeService wrapper. Later lines that say timeService
        // without this still pass the raw TimeService parameter, for example into
        // NFServerServices, the NF dashboard, the alerts dashboard and report scheduling.
        this.timeService = new SSPTimeService(timeService, sender);
        this.deviceConfigManager = new SSPReplicableDeviceConfigManager(deviceConfigManager, sender);
        this.userAccountManager = new SSPReplicableUserAccountManager(userAccountManager, sender);
        // The current-user manager is assembled from the user, login, stored-authentication, LDAP
        // and API token managers before it is wrapped. The resulting wrapper is reused later for
        // the client round-trip-time service.
        this.currentUserManager = new SSPReplicableCurrentUserManager(new CurrentUserManagerImpl(userManager, loginManager, storedAuthenticationManager, ldapAuthenticationManager, apiTokenManager), sender);
        this.dnsSettingsManager = new SSPReplicableDnsSettingsManager(dnsSettingsManager, sender);
        // Session settings are built on the raw session manager and then wrapped with the sender.
        this.sessionSettingsManager = new SSPReplicableSessionSettingsManager(new SessionSettingsManagerImpl(sessionManager), sender);

        // Unlike the configManager field, which stays raw, this wrapper also takes the user
        // manager along with the sender.
        this.configManagerService = new SSPSdfConfigManager(configManager, userManager, sender);
        // License properties are wrapped without the sender, unlike most services here.
        this.licensePropertiesService = new SSPLicenseProperties(serverLicensePropertiesService);
        this.connectionSettingsManager = connectionSettingsManager;

        // Built from raw collaborators (config manager, alerts manager, user manager, user
        // connection settings, server settings and node distribution service) and stored without
        // any wrapper.
        this.currentUserConnectionSettingsManager = new CurrentUserConnectionSettingsManagerImpl(configManager, alertsManager, userManager, userConnectionSettingsManager, serverSettings, serverNodeDistributionService);
        // The advisory wrapper, like the discovery wrapper on the next line, receives the raw
        // session manager in addition to the sender.
        this.advisorySource = new SSPAdvisorySource(advisoryManager, sender, sessionManager);
        // Discovery also takes the device discovery configuration manager and the advisory
        // forwarder, which no other service here receives.
        this.discoveryManager = new SSPDiscoveryManager(discoveryManager, sessionManager, sender, deviceDiscoveryConfigurationManager, advisoryForwarder);
        this.remotePropertiesService = new SSPRemotePropertiesService(remotePropertiesService);
        // Capability access is derived from the session manager alone, with no sender.
        this.capabilityAccessService = new SSPCapabilityAccessService(sessionManager);
        this.mediatraceManager = new SSPMediatraceManager(mediatraceManager, sender);
        this.lanDetailedPollingManager = new SSPLanDetailedPollingManager(lanDetailedPollingManager, sender);

        this.sspColorsService = new SSPColorsService(colorsService, sender);

        this.serverNodeDistributionService = serverNodeDistributionService;
        this.serverFlowLongTermReportConfigService = serverFlowLongTermReportConfigService;
        this.flowStoreMount = flowStoreMount;
        this.portAssignmentsManager = portAssignmentsManager;
        // Only the getter sees this custom applications wrapper. The customApplicationResolver on
        // the next line is kept raw and is also passed into NFServerServices and report
        // scheduling.
        this.customApplicationsManager = new SSPReplicableCustomApplicationsManager(customApplicationsManager, sender);
        this.customApplicationResolver = customApplicationResolver;
        // Assigned before NFServerServices is built. That call and the QoS report service both
        // refer to groupService, which has no same-named parameter and so reads this wrapper.
        this.groupService = new SSPServerGroupService(serverGroupService, sender);
        this.reportExecutionManager = reportExecutionManager;
        this.userIdManager = userIdManager;
        // Wraps the injected export in its server-side implementation; getConnectionFileExport
        // returns this wrapper.
        this.connectionFileExport = new ConnectionFileExportServerImpl(connectionFileExport);
        this.replicateIpAddressProperties = ipAddressProperties;
        // The NetFlow server bundle mostly receives raw collaborators. Here timeService,
        // nodeManager, userAccountManager and applicationGroupPropertiesService are the
        // parameters, not the wrapped fields, while groupService is the SSPServerGroupService
        // wrapper assigned above. The bundle is stored and then shared by the NF service on the
        // next line.
        this.nfServerServices = new NFServerServices(
            timeService,
            configManager,
            hierarchyModel,
            historicalDeviceInfoService,
            fileLocations,
            displayFilterManager,
            jobScheduler,
            customApplicationResolver,
            portAssignmentsManager,
            flowCollectorBufferStatusManager,
            ipAddressProperties,
            countryLookup,
            serverLicensePropertiesService,
            colorsService,
            alertsServerConfigManager,
            userDefinedEntityProperties,
            siteResolver,
            serverNodeDistributionService,
            serverFlowLongTermReportConfigService,
            applicationGroupPropertiesService,
            nodeManager,
            userAccountManager,
            serverBusinessHoursManager,
            groupService,
            userIdManager,
            pxGridSessionStorageManager, wanService,
            sdAccessManager,
            ipAddressNameResolver, flexFilterEvaluator);
        // nfServerServices here is the field just assigned. A new NFJobFactory is created for this
        // service only, and the report execution manager is also passed in.
        this.nfService = new SSPNFService(nfServerServices, new NFJobFactory(), sender, reportExecutionManager);
        // Receives the raw user account manager and time service parameters, not their wrappers.
        this.nfSystemDashboardService = new SSPNFSystemDashboardService(serverFlowLongTermReportConfigService, userAccountManager, timeService, sender);
        this.nfDisplayFilterService = new SSPNFDisplayFilterService(displayFilterManager, sender);
        // The alerts dashboard combines the raw alert store, historical device info, alerts
        // manager, config manager, time service, node distribution service and user account
        // manager with the sender.
        this.alertsDashboardService = new SSPAlertsDashboardService(alertStoreManager, historicalDeviceInfoService, alertsManager, configManager, timeService, serverNodeDistributionService, userAccountManager, sender);
        // QoS reporting takes raw collaborators plus the groupService wrapper and the flex search
        // device resolver. The resulting field is reused later by report scheduling and by the
        // report execution task factory.
        this.qosService = new SSPQosReportService(jobScheduler, historicalDeviceInfoService, configModelCache, configManager, fileLocations, sender,
            colorsService, serverNodeDistributionService, userAccountManager, userDefinedEntityProperties, groupService, reportExecutionManager, flexSearchStringDeviceResolver);

        this.annotationManagerService = new SSPAnnotationManager(annotationManager, sender);
        // The injected hierarchy model must actually be an OobReplicableHierarchyMonitorModel; any
        // other implementation makes this cast throw ClassCastException and aborts construction.
        // The cast local is reused for IWAN semantics and for report scheduling.
        OobReplicableHierarchyMonitorModel monitorModel = (OobReplicableHierarchyMonitorModel) hierarchyModel;
        this.monitorModelService = new SSPReplicableHierarchyMonitorModel(monitorModel, userManager, sender);

        // nfService is the SSPNFService field built above, so this line must stay after it. Unlike
        // the NF bundle, it receives the raw ServerGroupService parameter rather than the group
        // wrapper.
        this.iwanSemanticsService = new SSPIwanSemanticsService(nfService, historicalDeviceInfoService, configManager, sitesManager, userDefinedEntityProperties, ipAddressNameResolver,
            configModelCache, monitorModel, serverGroupService);

        // One QoS server data bundle is shared by all six chart data wrappers below, so they draw
        // on the same config manager, model cache, job scheduler, colors service, device history
        // and account manager.
        QosServerDataServices qosServerDataServices = new QosServerDataServicesImpl(configManager, configModelCache, jobScheduler, colorsService, historicalDeviceInfoService, userAccountManager);

        // Inside the call, qosDataService is the raw parameter; the field on the left receives the
        // wrapper.
        this.qosDataService = new SSPQosDataServiceImpl(qosServerDataServices, sender, qosDataService);
        // Built from exactly the same arguments as the line above, giving a second, separate
        // wrapper around the same raw QoS stream. This second instance is the one passed to
        // ReportScheduleServices.
        this.qosDestinationReportDataService = new SSPQosDataServiceImpl(qosServerDataServices, sender, qosDataService);
        // The DataStreamQueryService parameters are raw types. The event type each stream carries
        // comes only from the generic field its wrapper is assigned to.
        this.qosClassDataService = new SSPQosClassDataServiceImpl(qosServerDataServices, sender, qosClassDataService);
        this.deviceDataService = new SSPDeviceDataServiceImpl(qosServerDataServices, sender, deviceDataService);
        this.ipslaChartDataService = new SSPIpslaChartDataServiceImpl(qosServerDataServices, sender, ipslaDataService);
        this.miscPollingChartDataService = new SSPMiscPollingChartDataServiceImpl(qosServerDataServices, sender, miscPollingDataService);
        this.remotingCertServerManager = remotingCertServerManager;
        this.logConsolidator = logConsolidator;
        // IP SLA management, like the routing neighbor service later, takes the user manager in
        // addition to the sender.
        this.ipslaManager = new SSPIpslaManager(ipslaManager, userManager, sender);
        this.bandwidthService = new SSPBandwidthService(bandwidthService, sender);
        // The field holds the wrapper around the replicated IP address properties. The raw object
        // is kept separately in replicateIpAddressProperties and is also passed to the NF bundle
        // and to report scheduling.
        this.ipAddressPropertiesService = new SSPIpAddressProperties(ipAddressProperties, sender);
        this.applicationGroupPropertiesService = new SSPApplicationGroupProperties(applicationGroupPropertiesService, sender);
        this.userDefinedEntityPropertiesService = new SSPUserDefinedEntityProperties(userDefinedEntityProperties, sender);
        // The same object as the parameter, stored unwrapped; getHistoricalDeviceInfoService
        // returns it directly.
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.historicalDeviceInfoClientServerManager = new SSPHistoricalDeviceInfoClientServerManagerService(historicalDeviceInfoService, userManager, sender);
        // Registers the wrapper built on the line above as a user manager listener. The bare name
        // resolves to the field, so this must follow that assignment, and the listener is the same
        // object getHistoricalDeviceInfoClientServerManager returns.
        userManager.addUserManagerListener(historicalDeviceInfoClientServerManager);
        this.flowColorMappingManagerService = new SSPFlowColorMappingManager(flowColorMappingManager, sender);
        // The NBAR port manager wrapper takes no sender.
        this.nbarPortManager = new SSPNbarPortManager(nbarPortManager);
        this.flowCollectorBufferStatusManagerService = new SSPFlowCollectorBufferStatusManagerService(flowCollectorBufferStatusManager, sender);
        // The data management bundle stays local; only the SSPDataManagement wrapper around it is
        // kept.
        final DataManagementServerServices dataManagementServerServices = new DataManagementServerServices(jobScheduler, serverNodeDistributionService);
        this.dataManagement = new SSPDataManagement(dataManagementServerServices, configManager, sender);
        this.appMailerService = new SSPAppMailer(appMailer, sender);
        // Combines the alerts server config manager and the alerts manager into one wrapper.
        this.alertsManagerService = new SSPAlertsManager(alertsServerConfigManager, alertsManager, sender);
        // The field receives the wrapper; the parameter of the same name is the raw in-app alert
        // source being wrapped.
        this.inAppAlertSource = new SSPAlertSource(inAppAlertSource, sender);
        this.mibViewerController = new SSPMibViewerController(mibViewerController, sender);
        // The forwarding table wrapper also receives the raw config manager.
        this.forwardingTableManagerService = new SSPForwardingTableManager(forwardingTableManager, sender, configManager);
        // The routing manager wrapper takes neither the sender nor any other collaborator.
        this.routingManagerService = new SSPRoutingManager(routingManager);
        // Assigned here because the management data service built two steps later reads
        // configModelCacheService by its bare name, which has no matching parameter and so
        // resolves to this field.
        this.configModelCacheService = new SSPConfigModelCache(configModelCache, sender);

        // From this point the field holds the node manager wrapper; NFServerServices, built
        // earlier, got the raw parameter.
        this.nodeManager = new SSPReplicableNodeManager(nodeManager, sender);

        // Uses this.nodeManager, this.configManager and this.logConsolidator to select the fields
        // over the same-named parameters. It therefore receives the node manager wrapper, the raw
        // config manager and the stored consolidator, and every field it reads must already be
        // assigned.
        this.managementToServerDataService = new ManagementToServerDataServiceImpl(this.nodeManager, this.configManager, configModelCacheService, userDefinedEntityProperties, this.logConsolidator);
        // The topology layout service gets the advisory manager and client statistics but no
        // sender.
        this.systemTopologyLayoutService = new SSPTopologyLayoutService(systemTopologyLayoutWriter, advisoryManager, clientStatisticsService);
        this.gnoImageService = new SSPGnoImageService(gnoImageManager, sender);
        this.storedAuthenticationManager = storedAuthenticationManager;
        this.loginManager = loginManager;
        this.sessionManager = sessionManager;
        this.shutdownService = shutdownService;
        // The backup service needs only the file locations.
        this.serverBackupService = new ServerBackupServiceImpl(fileLocations);
        this.ipslaSystemTestService = new SSPIpSlaSystemTestManager(ipslaSystemTestManagerService);
        // One IP SLA services bundle feeds both the dashboard manager and the report service
        // below.
        IpslaServices ipslaServices = new IpslaServicesImpl(configManager, historicalDeviceInfoService, jobScheduler, configModelCache, serverNodeDistributionService, userAccountManager);
        this.ipslaDashboardManager = new SSPIpslaDashboardManager(ipslaServices, sender);
        // This report service field is passed to report scheduling further down.
        this.ipslaReportService = new SSPIpslaReportService(ipslaServices, sender);

        // Routing neighbors take the user manager and config manager together with the sender.
        this.routingNeighborService = new SSPRoutingNeighborService(routingNeighborService, userManager, configManager, sender);
        // The wrapped engine is stored in the field. Report scheduling later receives this wrapper
        // via this.qosQueryEngine, while the task factory registered at the end receives the raw
        // qosQueryEngine parameter.
        this.qosQueryEngine = new SSPQosQueryEngine(sender, qosQueryEngine, serverNodeDistributionService, jobScheduler, userAccountManager, userDefinedEntityProperties, sitesManager, configManager, reportExecutionManager);
        // The alert store is kept raw. The SSPAlertStoreService below pairs the same store with
        // the raw user account manager and takes no sender.
        this.alertStore = alertStoreManager;

        // VSOM and MSI endpoint services are each wrapped with only the sender.
        this.vsomService = new SSPVsomService(vsomService, sender);
        this.alertStoreService = new SSPAlertStoreService(alertStoreManager, userAccountManager);
        this.msiEndpointService = new SSPMsiEndpointService(msiEndpointService, sender);

        // Stored as injected; the same object is passed to report scheduling.
        this.lanReportService = lanReportService;
        // The routing service wrapper is built before report scheduling because
        // ReportScheduleServices takes it.
        this.routingService = new SSPRoutingService(jobScheduler, configModelCache, configManager, fileLocations, sender,
            serverNodeDistributionService, userAccountManager);
        // A local notifier used only by report scheduling, built from the mailer, config manager,
        // file locations and license properties.
        ReportEmailNotifier reportEmailer = new ReportEmailNotifier(appMailer, configManager, fileLocations, serverLicensePropertiesService);

        // The widget dashboard service is stored as injected.
        this.widgetDashboardService = currentUserWidgetDashboardService;
        // lanResolverService here still names the raw ServerLanResolverService parameter, so the
        // LAN bundle works against the injected resolver.
        LanServerServices lanServices = new LanServerServices(lanResolverService, historicalDeviceInfoService, serverNodeDistributionService, userAccountManager);
        this.lanService = new SSPLanService(jobScheduler, sender, lanServices);
        // The resolver wrapper takes only the sender. It is stored in the field and then
        // registered as a resolver-service listener on the injected ServerLanResolverService.
        SSPLanResolverService sspLanResolverService = new SSPLanResolverService(sender);
        this.lanResolverService = sspLanResolverService;
        lanResolverService.addResolverServiceListener(sspLanResolverService);

        // The same pattern as the resolver: the STP wrapper is stored and then added as a data
        // listener on the injected STP service.
        SSPLanStpService sspLanStpService = new SSPLanStpService(lanStpService, sender);
        this.lanStpService = sspLanStpService;
        lanStpService.addDataListener(sspLanStpService);

        // The scheduling bundle mixes wrappers and raw objects. nfService, ipslaReportService,
        // routingService, qosService, lanService and this.qosQueryEngine are fields built above,
        // and qosDestinationReportDataService is the second QoS wrapper. timeService,
        // lanReportService, ipAddressProperties and displayFilterManager are raw parameters. It
        // uses reportJobScheduler rather than the jobScheduler the other services share.
        ReportScheduleServices reportScheduleServices = new ReportScheduleServices(configManager, reportJobScheduler, nfService, ipslaReportService, routingService, fileLocations, customApplicationResolver,
            portAssignmentsManager, reportEmailer, qosService, monitorModel, qosDestinationReportDataService, this.qosQueryEngine,
            lanReportService, historicalDeviceInfoService, lanService, userDefinedEntityProperties, timeService, serverLicensePropertiesService, ipAddressProperties, displayFilterManager,
            wanService, capacityService);
        this.reportScheduler = new SSPReportScheduler(reportScheduleServices);
        // schedule runs inside the constructor, right after the scheduler exists. Scheduling
        // therefore starts before this object is fully built and before the report execution task
        // factory is registered at the end.
        reportScheduler.schedule();
        // currentUserManager has no same-named parameter, so the round-trip-time service receives
        // the SSP wrapper created earlier.
        this.clientToServerRtt = new ServerClientToServerRttService(clientStatisticsService, currentUserManager);

        // A warning is raised only when an HTTP port is configured but no host is. For example,
        // httpserver.port set to 8080 with httpserver.host absent sends the advisory; with both
        // set, or with no port, nothing is sent.
        if ((ApplicationProperties.getIntProperty("httpserver.port") != null) && (ApplicationProperties.getProperty("httpserver.host") == null)) {
            String title = "HTTP Server Hostname Not Configured";
            String message = "The LiveNX Server's embedded web server is running, but the hostname ";
            message += "for the embedded web server has not been configured. The hyperlinks for the scheduled ";
            message += "custom reports will not work if the hostname is not configured. Please configure ";
            message += "the \"httpserver.host\" property in the LiveNX Management Console.";
            // The advisory is built as a persistent warning and sent to all users through the raw
            // advisory manager.
            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asWarning().asPersistent().finish();
            advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
        }

        // Registered last. nfService and qosService are the wrapper fields, but qosQueryEngine
        // here is the raw QosQueryEngine parameter, not the SSPQosQueryEngine field.
        reportExecutionManager.registerExecutionTaskFactory(ReportExecutionTaskFactory.makeFactory(nfService, qosService, qosQueryEngine));
    }

    /**
     * Returns the injected replicated historical device info service unwrapped, the same object
     * passed to most helpers in the constructor.
     */
    @Override
    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return historicalDeviceInfoService;
    }

    @Override
    public StoredAuthenticationManager getStoredAuthenticationManager() {
        return storedAuthenticationManager;
    }

    @Override
    public LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * Returns the raw session manager, the one the session settings, advisory, discovery and
     * capability services were built on.
     */
    @Override
    public ReplicableSessionManager getSessionManager() {
        return this.sessionManager;
    }

    /**
     * Returns the SSPSdfConfigManager wrapper, not the raw config manager held in configManager.
     */
    @Override
    public SdfConfigManagerService getConfigManagerService() {
        return configManagerService;
    }

    /**
     * Returns the ManagementDebugServiceImpl this class created rather than an injected one.
     */
    @Override
    public ManagementDebugService getManagementDebugService() {
        return managementDebugService;
    }

    /**
     * Returns the concrete management data service through its interface type.
     */
    @Override
    public ManagementToServerDataService getManagementToServerDataService() {
        return this.managementToServerDataService;
    }

    @Override
    public ServerBackupService getServerBackupService() {
        return this.serverBackupService;
    }

    /**
     * Returns the raw alert store manager; getAlertStoreService returns the wrapper around the
     * same store.
     */
    @Override
    public AlertStoreManager getAlertStoreManager() {
        return alertStore;
    }

    @Override
    public ShutdownService getShutdownService() {
        return this.shutdownService;
    }

    /**
     * Returns the SSPTimeService wrapper, although most helpers were given the raw TimeService.
     */
    @Override
    public TimeServiceService getTimeService() {
        return timeService;
    }

    @Override
    public LicensePropertiesService getLicensePropertiesService() {
        return licensePropertiesService;
    }

    /**
     * Returns the NF bundle that also backs the SSPNFService returned by getNFService.
     */
    @Override
    public NFServerServices getNfServerServices() {
        return nfServerServices;
    }

    @Override
    public NFService getNFService() {
        return nfService;
    }

    @Override
    public NFSystemDashboardService getNFSystemDashboardService() {
        return nfSystemDashboardService;
    }

    @Override
    public AlertsDashboardService getAlertsDashboardService() {
        return alertsDashboardService;
    }

    @Override
    public QosReportService getQosService() {
        return qosService;
    }

    @Override
    public AnnotationManagerService getAnnotationManagerService() {
        return annotationManagerService;
    }

    /**
     * Returns the wrapper, not the cast hierarchy model it wraps.
     */
    @Override
    public OobReplicableHierarchyMonitorModel getMonitorModelService() {
        return monitorModelService;
    }

    /**
     * This getter and the destination report getter return two separate wrappers built from the
     * same inputs.
     */
    @Override
    public DataStreamQueryService<QosChartDataEvent> getQosDataService() {
        return qosDataService;
    }

    /**
     * Built the same way as the instance from getQosDataService but a different object, the one
     * report scheduling uses.
     */
    @Override
    public DataStreamQueryService<QosChartDataEvent> getQosDestinationReportDataService() {
        return qosDestinationReportDataService;
    }

    @Override
    public DataStreamQueryService<QosClassChartDataEvent> getQosClassDataService() {
        return qosClassDataService;
    }

    @Override
    public DataStreamQueryService<IpslaChartDataEvent> getIpslaChartDataService() {
        return ipslaChartDataService;
    }

    @Override
    public DataStreamQueryService<MiscPollingChartDataEvent> getMiscPollingChartDataService() {
        return miscPollingChartDataService;
    }

    @Override
    public DataStreamQueryService<DeviceCpuMemDataEvent> getDeviceDataService() {
        return deviceDataService;
    }

    @Override
    public IpslaManagerService getIpslaManager() {
        return this.ipslaManager;
    }

    @Override
    public BandwidthService getBandwidthService() {
        return this.bandwidthService;
    }

    @Override
    public ConnectionSettingsManager getConnectionSettingsManager() {
        return this.connectionSettingsManager;
    }

    @Override
    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    @Override
    public MediatraceManager getMediatraceManager() {
        return mediatraceManager;
    }

    @Override
    public LanDetailedPollingManager getLanDetailedPollingManager() {
        return lanDetailedPollingManager;
    }

    @Override
    public IpAddressPropertiesService getIpAddressPropertiesService() {
        return ipAddressPropertiesService;
    }

    @Override
    public UserDefinedEntityPropertiesService getUserDefinedEntityPropertiesService() {
        return userDefinedEntityPropertiesService;
    }

    /**
     * Returns the wrapper that was also registered as a user manager listener, exposed through the
     * HistoricalDeviceInfoClientServerManagerService2 type.
     */
    @Override
    public HistoricalDeviceInfoClientServerManagerService2 getHistoricalDeviceInfoClientServerManager() {
        return historicalDeviceInfoClientServerManager;
    }

    @Override
    public FlowColorMappingManagerService getFlowColorMappingManagerService() {
        return flowColorMappingManagerService;
    }

    @Override
    public FlowCollectorBufferStatusManagerService getFlowCollectorBufferStatusManagerService() {
        return flowCollectorBufferStatusManagerService;
    }

    /**
     * Exposes the concrete SSPDataManagement type rather than an interface.
     */
    @Override
    public SSPDataManagement getDataManagement() {
        return dataManagement;
    }

    /**
     * Returns the wrapper around AppMailer; the report email notifier was given the raw mailer
     * instead.
     */
    @Override
    public AppMailerService getAppMailerService() {
        return appMailerService;
    }

    @Override
    public CustomApplicationResolver getCustomApplicationResolver() {
        return customApplicationResolver;
    }

    @Override
    public NbarPortManager getNbarPortManager() {
        return nbarPortManager;
    }

    @Override
    public AlertsManagerService getAlertsManagerService() {
        return alertsManagerService;
    }

    @Override
    public ForwardingTableManagerService getForwardingTableManagerService() {
        return forwardingTableManagerService;
    }

    /**
     * Returns the wrapper, not the injected node device config manager.
     */
    @Override
    public SSPReplicableDeviceConfigManager getDeviceConfigManager() {
        return deviceConfigManager;
    }

    @Override
    public SnmpDataRetriever getSnmpDataRetriever() {
        return snmpDataRetriever;
    }

    @Override
    public ConfigModelCacheService getConfigModelCacheService() {
        return configModelCacheService;
    }

    @Override
    public NFDisplayFilterService getNFDisplayFilterService() {
        return nfDisplayFilterService;
    }

    @Override
    public DeviceCacheManager getDeviceCacheManager() {
        return deviceCacheManager;
    }

    /**
     * Returns the unwrapped implementation assembled in the constructor.
     */
    @Override
    public CurrentUserConnectionSettingsManager getCurrentUserConnectionSettingsManager() {
        return currentUserConnectionSettingsManager;
    }

    @Override
    public AdvisorySource getAdvisorySource() {
        return advisorySource;
    }

    @Override
    public ShowCommandManager getShowCommandManager() {
        return showCommandManager;
    }

    @Override
    public RoutingManagerService getRoutingManagerService() {
        return routingManagerService;
    }

    /**
     * Returns the LoginSettingsManagerImpl built from the login, stored-authentication and LDAP
     * managers.
     */
    @Override
    public LoginSettingsManager getLoginSettingsManager() {
        return this.loginSettingsManager;
    }

    @Override
    public SystemTopologyLayoutService getSystemTopologyLayoutService() {
        return this.systemTopologyLayoutService;
    }

    /**
     * Returns the wrapper. The raw account manager that was passed into helpers is not returned by
     * any getter of this class.
     */
    @Override
    public OobReplicableUserAccountManager getUserAccountManager() {
        return this.userAccountManager;
    }

    @Override
    public OobReplicableDnsSettingsManager getDnsSettingsManager() {
        return this.dnsSettingsManager;
    }

    /**
     * Returns the wrapper around CurrentUserManagerImpl, the same object the round-trip-time
     * service was given.
     */
    @Override
    public OobReplicableCurrentUserManager getCurrentUserManager() {
        return this.currentUserManager;
    }

    @Override
    public GnoImageService getGnoImageService() {
        return this.gnoImageService;
    }

    @Override
    public OobReplicableSessionSettingsManager getSessionSettingsManager() {
        return sessionSettingsManager;
    }

    @Override
    public MibViewerControllerService getMibViewerController() {
        return mibViewerController;
    }

    @Override
    public IpSlaSystemTestService getIpslaSystemTestService() {
        return ipslaSystemTestService;
    }

    @Override
    public SSPIpslaDashboardManager getIpslaDashboardManager() {
        return ipslaDashboardManager;
    }

    @Override
    public SSPIpslaReportService getIpslaReportService() {
        return ipslaReportService;
    }

    @Override
    public SSPRoutingNeighborService getRoutingNeighborService() {
        return routingNeighborService;
    }

    /**
     * Returns the wrapped engine, while the report execution task factory got the raw one.
     */
    @Override
    public SSPQosQueryEngine getQosQueryEngine() {
        return qosQueryEngine;
    }

    @Override
    public CurrentUserWidgetDashboardService getCurrentUserWidgetDashboardService() {
        return widgetDashboardService;
    }

    @Override
    public LanReportService getLanReportService() {
        return lanReportService;
    }

    /**
     * Returns the colors wrapper; the NF, QoS and QoS data helpers received the raw colors
     * service.
     */
    @Override
    public SSPColorsService getSSPColorsService() {
        return sspColorsService;
    }

    @Override
    public RoutingService getRoutingService() {
        return routingService;
    }

    @Override
    public AlertSource getInAppAlertSource() {
        return inAppAlertSource;
    }

    /**
     * Returns the scheduler whose schedule method already ran during construction.
     */
    @Override
    public SSPReportScheduler getReportScheduler() {
        return reportScheduler;
    }

    @Override
    public LanService getLanService() {
        return lanService;
    }

    /**
     * Returns the SSP resolver wrapper, not the injected ServerLanResolverService it is registered
     * on.
     */
    @Override
    public LanResolverService getLanResolverService() {
        return lanResolverService;
    }

    @Override
    public SSPMsiEndpointService getMsiEndpointService() {
        return msiEndpointService;
    }

    @Override
    public VsomService getVsomService() {
        return vsomService;
    }

    @Override
    public ServerNodeDistributionService getServerNodeDistributionService() {
        // Returned as injected; the same instance was passed to many helpers in the constructor.
        return serverNodeDistributionService;
    }

    @Override
    public ServerFlowLongTermReportConfigService getServerFlowLongTermReportConfigService() {
        return serverFlowLongTermReportConfigService;
    }

    @Override
    public SSPAlertStoreService getAlertStoreService() {
        return alertStoreService;
    }

    /**
     * Returns the STP wrapper that was registered as a data listener on the injected STP service.
     */
    @Override
    public LanStpService getLanStpService() {
        return lanStpService;
    }

    @Override
    public RemotingCertServerManager getRemotingCertServerManager() {
        return remotingCertServerManager;
    }

    @Override
    public LogConsolidator getLogConsolidator() {
        return this.logConsolidator;
    }

    /**
     * Returns the server-side wrapper around the injected export, typed as ConnectionFileExport.
     */
    public ConnectionFileExport getConnectionFileExport() {
        return connectionFileExport;
    }

    @Override
    public UserIdManager getUserIdManager() {
        return userIdManager;
    }

    /**
     * Returns the node manager wrapper, not the raw manager given to NFServerServices.
     */
    @Override
    public OobReplicableNodeManager getNodeManager() {
        return nodeManager;
    }

    /**
     * Returns the wrapper around the injected remote properties service.
     */
    @Override
    public RemotePropertiesService getRemotePropertiesService() {
        return remotePropertiesService;
    }

    /**
     * Returns the wrapper around the replicable application group properties; NFServerServices was
     * given the raw properties.
     */
    @Override
    public ApplicationGroupPropertiesService getApplicationGroupPropertiesService() {
        return applicationGroupPropertiesService;
    }

    /**
     * Returns the capability service built from the session manager alone.
     */
    @Override
    public SSPCapabilityAccessService getCapabilityAccessService() {
        return this.capabilityAccessService;
    }

    @Override
    public FlowStoreMount getFlowStoreMount() {
        return flowStoreMount;
    }

    @Override
    public PortAssignmentsManager getPortAssignmentsManager() {
        return portAssignmentsManager;
    }

    /**
     * Returns the custom applications wrapper, not the injected manager.
     */
    @Override
    public OobReplicableCustomApplicationsManager getCustomApplicationsManager() {
        return customApplicationsManager;
    }

    @Override
    public IwanSemanticsService getIwanSemanticsService() {
        return iwanSemanticsService;
    }

    /**
     * Returns the SSPServerGroupService wrapper, the same instance NF and QoS reporting received.
     */
    @Override
    public OobReplicableGroupService getServerGroupService() {
        return groupService;
    }

    /**
     * Returns the round-trip-time service, which was built from client statistics and the
     * current-user wrapper after the report scheduler started.
     */
    @Override
    public ClientToServerRtt getClientToServerRtt() {
        return clientToServerRtt;
    }

    /**
     * Returns the raw replicated IP address properties, while getIpAddressPropertiesService
     * returns the wrapper around them.
     */
    @Override
    public ReplicateIpAddressProperties getReplicateIpAddressProperties() {
        return replicateIpAddressProperties;
    }
}
