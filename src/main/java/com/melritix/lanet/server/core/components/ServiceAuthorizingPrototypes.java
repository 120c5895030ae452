/*
 * Defines a class that cannot be instantiated and that holds one public static final object for
 * each of many server-side service interfaces. Each object is an anonymous class whose methods
 * carry capability annotations but do no work. Every method has an empty body, returns a fixed
 * value (null, false, true, 0, an empty collection or a named empty instance), or throws
 * UnsupportedOperationException. None reads its arguments, and none calls another. The objects
 * hold no fields, so they share no state and need no particular call order. The
 * @RequiresCapabilities and @CapabilityAccess annotations, with their Capability values and
 * Logical combinations, are what set each method apart from a plain no-op.
 */
package com.melritix.lanet.server.core.components;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;
import com.melritix.lanet.commons.core.advisory.AdvisorySource;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.colors.ColorChangeEvent;
import com.melritix.lanet.commons.core.colors.ColorChangeListener;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColor;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsReturnValueWrapper;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.snmp.SnmpObject;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccount;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.core.vsom.VsomDeviceMappingListener;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServerMappingListener;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardService;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.email.MailException;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.acl.AclResults;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapResults;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;
import com.melritix.lanet.commons.remote.listener.ReplicateForwardingTableEventListener;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.commons.remote.listener.TimeServiceListener;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.remote.request.RoutingRequest;
import com.melritix.lanet.commons.remote.request.RoutingResult;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.DeviceRefreshRequestListener;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerService;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.commons.remote.service.LanResolverService;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.ReportService;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingManagerService;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.StpDataListener;
import com.melritix.lanet.commons.remote.service.TimeServiceService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.remote.netflow.request.NFRequest;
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
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;
import com.melritix.lanet.server.core.remote.properties.NetflowExportPortContainer;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.security.authz.annotation.RequiresCapabilities;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.user.annotation.CapabilityAccess;
import com.melritix.lanet.server.node.NodeManagerState;
import com.melritix.lanet.server.node.OobReplicableNodeManager;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.authz.annotation.Logical;
import org.quartz.JobDetail;

/**
 * Being final with only a private constructor, the class can be neither subclassed nor
 * instantiated. Every member is reached through the static constants below, which are created once
 * when the class is first initialized and are then shared by all callers.
 */
public final class ServiceAuthorizingPrototypes {
    /**
     * Private and empty, so no code outside the class can create an instance; there is no
     * per-instance state to set up because every useful member is static.
     */
    private ServiceAuthorizingPrototypes() {
    }

    /**
     * Listener registration here is silent: both methods accept any listener, including null, and
     * store nothing. A listener added through this object never receives a callback, and removing
     * one that was never added returns just as quietly.
     */
    public static final TimeServiceService TIME_SERVICE_SERVICE = new TimeServiceService() {
        public void addListener(TimeServiceListener listener) {

        }

        public void removeListener(TimeServiceListener listener) {

        }
    };

    /**
     * Unlike the silent listener methods on most constants in this class, both methods throw
     * UnsupportedOperationException with no message. A caller that registers or unregisters an
     * advisory listener through this object gets an unchecked exception rather than a no-op.
     */
    public static final AdvisorySource ADVISORY_SOURCE = new AdvisorySource() {
        public void addAdvisoryListener(AdvisoryListener listener) {
            throw new UnsupportedOperationException();
        }

        public void removeAdvisoryListener(AdvisoryListener listener) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * The mutators that change user-defined edges or annotations carry MANAGE_ANNOTATIONS in both
     * annotations, while the two stream methods and getAnnotation carry none. The capability
     * requirement is therefore declared only on operations that change edges or annotations, not
     * on subscription or lookup.
     */
    public static final AnnotationManagerService ANNOTATION_MANAGER_SERVICE = new AnnotationManagerService() {
        @Override
        public void addAnnotationStream(ReplicateAnnotationListener listener) {

        }

        @Override
        public void removeAnnotationStream(ReplicateAnnotationListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public boolean addUserDefinedEdge(UserDefinedEdge userDefinedEdge, Object fromVertex, Object toVertex, EdgeType edgeType) {
            // Returns false for every edge and vertex pair, so a caller that reads the boolean as
            // whether the edge was added always sees a refusal; the graph library's edge type
            // argument, directed or undirected, plays no part.
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public boolean removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
            return false;
        }

        // The location point is not stored and false is returned, so a following getAnnotation for
        // the same annotation still yields null.
        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public boolean addAnnotation(TopologyAnnotation annotation, Point2D location) {
            return false;
        }

        // Has no @Override and no capability annotation, and returns null for every AnnotationId,
        // so callers on this path must handle an absent annotation.
        public TopologyAnnotation getAnnotation(AnnotationId aid) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public void setAnnotation(TopologyAnnotation annotation) {

        }

        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public void removeAnnotation(TopologyAnnotation annotation) {

        }

        // The bulk edge operations return void with empty bodies, so unlike addUserDefinedEdge
        // they give the caller no signal at all that nothing was added; an empty collection and a
        // populated one behave alike.
        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
        }

        @RequiresCapabilities(Capability.MANAGE_ANNOTATIONS)
        @CapabilityAccess(Capability.MANAGE_ANNOTATIONS)
        @Override
        public void removeUserDefinedEdges(Collection<UserDefinedEdge> edges) {
        }
    };

    /**
     * Holds two listener pairs, one global and one keyed by DeviceSerial. None of the four methods
     * records anything, so the serial passed to the LAN variants is never checked against known
     * devices, and a null serial is accepted.
     */
    public static final BandwidthService BANDWIDTH_SERVICE = new BandwidthService() {
        @Override
        public void addBandwidthListener(BandwidthListener bandwidthListener) {

        }

        @Override
        public void removeBandwidthListener(BandwidthListener bandwidthListener) {

        }

        @Override
        public void addLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {

        }

        @Override
        public void removeLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {

        }
    };

    /**
     * Both read paths, getValue and loadValue, return null for every key, and the two
     * cache-population methods do nothing. Calling loadCachedValue or reloadCachedValue before
     * getValue therefore does not change what getValue returns, and callers must treat the null
     * ConfigModel as nothing cached.
     */
    public static final ConfigModelCacheService CONFIG_MODEL_CACHE_SERVICE = new ConfigModelCacheService() {
        @Override
        public ConfigModel getValue(DeviceSerial key) {
            return null;
        }

        @Override
        public ConfigModel loadValue(DeviceSerial key) {
            return null;
        }

        // loadCachedValue and reloadCachedValue return void and keep nothing, so calling either
        // one repeatedly for the same serial has the same empty effect as calling it once.
        @Override
        public void loadCachedValue(DeviceSerial key) {

        }

        @Override
        public void reloadCachedValue(DeviceSerial key) {

        }

        @Override
        public void addConfigModelCacheStream(ConfigModelCacheListener listener) {

        }

        @Override
        public void removeConfigModelCacheStream(ConfigModelCacheListener listener) {

        }

    };

    /**
     * Every method here requires ADD_EDIT_REMOVE_DEVICE. The setters and bulk setters also carry
     * CapabilityAccess with the same value, while the getters and the has- and is- queries carry
     * only RequiresCapabilities. A new method added here would match this split: reads get one
     * annotation, writes get both.
     */
    public static final ConnectionSettingsManager CONNECTION_SETTINGS_MANAGER = new ConnectionSettingsManager() {
        // Returns null, and hasDefaultCliConnectionSettings returns false, so a caller that checks
        // the has- query first and only then reads the default gets a consistent answer that no
        // default exists.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public CliConnectionSettings getDefaultCliConnectionSettings() {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean hasDefaultCliConnectionSettings() {
            return false;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {

        }

        // Both isUsingDefault queries answer false for every serial. Together with
        // getExplicitCliConnectionSettings returning null, a device reports neither default nor
        // explicit settings.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean isUsingDefaultCliConnectionSettings(DeviceSerial serial) {
            return false;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean isUsingDefaultSnmpConnectionSettings(DeviceSerial serial) {
            return false;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {

        }

        // The bulk setter ignores the whole map, so an empty map, a null map and one with many
        // entries behave alike.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void setExplicitCliConnectionSettingsBulk(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
        }

        // Returns null rather than falling back to the default settings; nothing in this object
        // merges explicit settings with defaults.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings() {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean hasDefaultSnmpConnectionSettings() {
            return false;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void setDefaultSnmpConnectionSettings(ConfiguredSnmpConnectionSettings connectionSettings) {

        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void setSnmpConnectionSettingsSpec(DeviceSerial serial, SnmpConnectionSettingsSpec connectionSettingsSpec) {

        }

        // Returns null, not an empty Set, so callers iterating the returned serials must
        // null-check first; the map argument is not read.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
            return null;
        }

        // The two getEffectiveSnmpConnectionSettings overloads are chosen at compile time by
        // argument type, DeviceSerial or SnmpConnectionSettingsSpec. Both return null. Passing a
        // bare null literal is ambiguous to the compiler and needs a cast to pick one.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            return null;
        }

        // The three connection-info getters return null for every serial, so getConnectionInfo
        // cannot be used to choose between the CLI and SNMP variants.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public ConnectionInfo getConnectionInfo(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public CliConnectionInfo getCliConnectionInfo(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public SnmpConnectionInfo getSnmpConnectionInfo(DeviceSerial serial) {
            return null;
        }
    };

    /**
     * Mirrors the CLI half of the connection settings manager above, but no method carries a
     * capability annotation. Its effective, explicit and default getters all return null, and its
     * setters store nothing.
     */
    public static final CurrentUserConnectionSettingsManager CURRENT_USER_CONNECTION_SETTINGS_MANAGER = new CurrentUserConnectionSettingsManager() {

        // Declares NoSuchDeviceException but never throws it, and returns a null String for any
        // serial and settings, so an unknown device and a known one produce the same outcome.
        @Override
        public String testCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) throws NoSuchDeviceException {
            return null;
        }

        @Override
        public CliConnectionSettings getDefaultCliConnectionSettings() {
            return null;
        }

        @Override
        public boolean hasDefaultCliConnectionSettings() {
            return false;
        }

        @Override
        public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {

        }

        @Override
        public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
            return null;
        }

        @Override
        public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {

        }

        // This List overload has no @Override. Like the single-serial version it records nothing,
        // so an empty list and a list with duplicate serials behave the same.
        public void setExplicitCliConnectionSettings(List<DeviceSerial> serials, CliConnectionSettings connectionSettings) {

        }

        // isUseDefaultCliConnectionSettings answers false while setUseDefaultCliConnectionSettings
        // does nothing, so calling the setter and then the query still yields false.
        @Override
        public boolean isUseDefaultCliConnectionSettings(DeviceSerial serial) {
            return false;
        }

        @Override
        public void setUseDefaultCliConnectionSettings(DeviceSerial serial) {

        }

        @Override
        public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
            return null;
        }
    };

    /**
     * Each DataStreamQueryService constant is fixed to one event type by its generic argument;
     * this one yields QosChartDataEvent. Adding and removing streams records nothing, so a removed
     * DataStreamRequest never needs to match an added one. Both getData overloads return null
     * whatever the request or range.
     */
    public static final DataStreamQueryService<QosChartDataEvent> QOS_DATA_SERVICE = new DataStreamQueryService<QosChartDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public QosChartDataEvent getData(DataRequest request) {
            return null;
        }

        // The ranged overload does not compare start and stop, so a stop before start, or null
        // dates, still return null without error.
        @Override
        public QosChartDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<QosChartDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<QosChartDataEvent> listener) {

        }
    };
    /**
     * Has the same QosChartDataEvent type and behaviour as QOS_DATA_SERVICE but is a separate
     * instance, so code that tells the two services apart by reference identity sees two distinct
     * objects.
     */
    public static final DataStreamQueryService<QosChartDataEvent> QOS_DESTINATION_REPORT_DATA_SERVICE = new DataStreamQueryService<QosChartDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public QosChartDataEvent getData(DataRequest request) {
            return null;
        }

        @Override
        public QosChartDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<QosChartDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<QosChartDataEvent> listener) {

        }
    };
    /**
     * Typed to QosClassChartDataEvent, so the results of getData are typed for class-level chart
     * events, although both overloads return null.
     */
    public static final DataStreamQueryService<QosClassChartDataEvent> QOS_CLASS_DATA_SERVICE = new DataStreamQueryService<QosClassChartDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public QosClassChartDataEvent getData(DataRequest request) {
            return null;
        }

        @Override
        public QosClassChartDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<QosClassChartDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<QosClassChartDataEvent> listener) {

        }
    };

    /**
     * Typed to IpslaChartDataEvent; the generic parameter stops a DataListener for another event
     * type from being passed to addDataListener at compile time.
     */
    public static final DataStreamQueryService<IpslaChartDataEvent> IPSLA_CHART_DATA_SERVICE = new DataStreamQueryService<IpslaChartDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public IpslaChartDataEvent getData(DataRequest request) {
            return null;
        }

        @Override
        public IpslaChartDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<IpslaChartDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<IpslaChartDataEvent> listener) {

        }
    };

    /**
     * Typed to MiscPollingChartDataEvent, with the same no-op stream handling and null results as
     * the other chart data services.
     */
    public static final DataStreamQueryService<MiscPollingChartDataEvent> MISC_POLLING_CHART_DATA_SERVICE = new DataStreamQueryService<MiscPollingChartDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public MiscPollingChartDataEvent getData(DataRequest request) {
            return null;
        }

        @Override
        public MiscPollingChartDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<MiscPollingChartDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<MiscPollingChartDataEvent> listener) {

        }
    };
    /**
     * Typed to DeviceCpuMemDataEvent. The field name does not show which event it yields, so the
     * generic argument is what tells it apart from the other chart data services.
     */
    public static final DataStreamQueryService<DeviceCpuMemDataEvent> DEVICE_DATA_SERVICE = new DataStreamQueryService<DeviceCpuMemDataEvent>() {
        @Override
        public void addDataStream(DataStreamRequest request) {

        }

        @Override
        public void removeDataStream(DataStreamRequest request) {

        }

        @Override
        public DeviceCpuMemDataEvent getData(DataRequest request) {
            return null;
        }

        @Override
        public DeviceCpuMemDataEvent getData(DataRequest request, Date start, Date stop) {
            return null;
        }

        @Override
        public void addDataListener(DataListener<DeviceCpuMemDataEvent> listener) {

        }

        @Override
        public void removeDataListener(DataListener<DeviceCpuMemDataEvent> listener) {

        }
    };


    /**
     * refreshDevices and refreshDevice neither refresh anything nor notify
     * DeviceRefreshRequestListeners, because addListener keeps no reference. An empty or null
     * serial set is accepted.
     */
    public static final DeviceCacheManager DEVICE_CACHE_MANAGER = new DeviceCacheManager() {
        @Override
        public void refreshDevices(Set<DeviceSerial> deviceSerials) {

        }

        @Override
        public void refreshDevice(DeviceSerial serial) {

        }

        @Override
        public void addListener(DeviceRefreshRequestListener listener) {

        }

        @Override
        public void removeListener(DeviceRefreshRequestListener listener) {

        }
    };

    /**
     * Each device-configuration method lists CONFIGURE_REMOTE_DEVICE_BASIC and
     * CONFIGURE_REMOTE_DEVICE_ADVANCED in both annotations, joined with Logical.OR from Shiro
     * rather than AND. The four replicable-state methods at the end carry no capability
     * annotations.
     */
    public static final OobReplicableDeviceConfigManager OOB_REPLICABLE_DEVICE_CONFIG_MANAGER = new OobReplicableDeviceConfigManager() {
        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {

        }

        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {

        }

        // Declares eight checked exceptions but throws none, and ignores the partial, startup and
        // restore flags. No combination of oldConfig and newConfig, stale or not, produces
        // StaleConfigException here.
        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public void updateConfig(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig, CliConnectionSettings cliConnectionSettings,
                                 boolean partialConfig, boolean saveToStartup, boolean saveToRestore)
                throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException,
                ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {

        }

        // Returns null instead of a list of command and text pairs, so callers iterating the
        // ImmutablePair results must guard against null.
        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
                                                                                       CliConnectionSettings cliConnectionSettings, boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo)
                throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException,
                ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
            return null;
        }

        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean partialConfig) throws AuthorizationException,
                ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {

        }

        // getRestoreInfos returns null rather than an empty list, getRestoreInfo returns null for
        // every serial, and isHasRestoreInfo answers false, so the three agree that no restore
        // data exists.
        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public List<RestoreInfo> getRestoreInfos() {
            return null;
        }

        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public RestoreInfo getRestoreInfo(DeviceSerial serial) {
            return null;
        }

        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public boolean isHasRestoreInfo(DeviceSerial serial) {
            return false;
        }

        // Returns normally even for a serial for which isHasRestoreInfo answers false; the
        // declared NoSuchObjectException is never thrown, and saveToStartup is ignored.
        @RequiresCapabilities(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @CapabilityAccess(value = {Capability.CONFIGURE_REMOTE_DEVICE_BASIC, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED}, logical = Logical.OR)
        @Override
        public void restoreConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean saveToStartup) throws NoSuchObjectException,
                IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {

        }

        @Override
        public void addOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {

        }

        // Both getOobReplicableState overloads return null, with or without a listener, so the
        // listener-taking variant neither registers the listener nor supplies an initial state.
        @Override
        public ReplicableState<List<RestoreInfo>> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<List<RestoreInfo>> getOobReplicableState(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
            return null;
        }
    };

    /**
     * getNetflowExportPorts returns a null container, and getNetflowExportPort returns a null
     * Integer for every NodeId, including ids no node has.
     */
    public static final RemotePropertiesService REMOTE_PROPERTIES_SERVICE = new RemotePropertiesService() {
        @Override
        public NetflowExportPortContainer getNetflowExportPorts() {
            return null;
        }

        // The return type is the boxed Integer, so assigning this null result to an int throws
        // NullPointerException during unboxing; compare it with null first.
        @Override
        public Integer getNetflowExportPort(NodeId nodeId) {
            return null;
        }

    };

    /**
     * startIwanSemanticsProcess returns null for any time window, and commitIwanSemantics returns
     * false, so a caller that commits the started result passes null in and gets false back. The
     * long start and end times are not compared, so an empty or reversed window is accepted.
     */
    public static final IwanSemanticsService IWAN_SEMANTICS_SERVICE = new IwanSemanticsService() {
        @Override
        public IwanSemanticsReturnValueWrapper startIwanSemanticsProcess(long startTime, long endTime) {
            return null;
        }

        @Override
        public boolean commitIwanSemantics(IwanSemanticsReturnValueWrapper adjustedValues) {
            return false;
        }
    };

    /**
     * Device validation, connection tests and config updates require ADD_EDIT_REMOVE_DEVICE
     * through RequiresCapabilities alone. The two discovery entry points require DISCOVER_DEVICE
     * and also carry CapabilityAccess. Every result is null.
     */
    public static final DiscoveryManager DISCOVERY_MANAGER = new DiscoveryManager() {
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DeviceModel cliConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, DeviceConnectionType deviceConnectionType) {
            return null;
        }

        // Neither discovery method calls the DeviceDiscoveryProcessListener it is given, so no
        // progress callback ever arrives, and the DiscoveryManagerResult is null.
        @RequiresCapabilities(Capability.DISCOVER_DEVICE)
        @CapabilityAccess(Capability.DISCOVER_DEVICE)
        @Override
        public DiscoveryManagerResult nextHopDiscovery(UUID requestId, NextHopDiscoveryParams params, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
            return null;
        }

        @RequiresCapabilities(Capability.DISCOVER_DEVICE)
        @CapabilityAccess(Capability.DISCOVER_DEVICE)
        @Override
        public DiscoveryManagerResult rangeDiscovery(UUID requestId, List<DeviceModel> previousDeviceModels, RangeDiscoveryParams params,
                                                     DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DeviceModel snmpConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel, boolean isInterfacesNeeded) {
            return null;
        }

        // validateDevices ignores isEditConfigMode and the model list. An empty list and a
        // populated one both yield null, and the process listener is never called.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DiscoveryManagerResult validateDevices(UUID requestId, NodeId nodeId, boolean isEditConfigMode, List<DeviceModel> deviceModels,
                                                      DeviceDiscoveryManagerProcessListener processListener) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DeviceModel validateDevice(UUID requestId, NodeId nodeId, boolean isEditConfigMode, DeviceModel deviceModel) {
            return null;
        }

        // Accepts any UUID, including one never issued and null, and returns normally because
        // there is no request to cancel.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void cancelRequest(UUID requestId) {

        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DeviceModel updateDeviceConfigForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) {
            return null;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) {
            return null;
        }

        // Returns null, so a request id obtained here and then passed to the other discovery
        // methods is null; none of them reads it.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public UUID generateRequestId() {
            return null;
        }
    };

    /**
     * checkConnection answers true for any serial and username, while executeMediatrace and
     * refreshMediatrace return null. A caller that gates execution on checkConnection therefore
     * proceeds and then receives a null result.
     */
    public static final MediatraceManager MEDIATRACE_MANAGER = new MediatraceManager() {
        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @CapabilityAccess(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public boolean checkConnection(DeviceSerial deviceSerial, String username) {
            return true;
        }

        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @CapabilityAccess(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public MediatraceManagerResult executeMediatrace(DeviceSerial deviceSerial, IpAddress sourceIpAddres, int sourcePort, IpAddress destinationIpAddres,
                                                         int destinationPort, int sessionLifeTime, String username, CliConnectionInfo cliConnectionInfo) {
            return null;
        }

        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @CapabilityAccess(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public MediatraceManagerResult refreshMediatrace(DeviceSerial deviceSerial, IpAddress sourceIpAddres, int sourcePort, IpAddress destinationIpAddres,
                                                          int destinationPort) {
            return null;
        }

        // Carries both capability annotations but no @Override, and returns without effect for any
        // serial, whether or not a trace was started for it.
        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @CapabilityAccess(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        public void cancelMediatraceExecution(DeviceSerial deviceSerial) {

        }
    };

    public static final LanDetailedPollingManager LAN_DETAILED_POLLING_MANAGER = new LanDetailedPollingManager() {
        public void stopPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {

        }

        public void startPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {

        }
    };

    /**
     * Buffer status listeners are accepted and dropped, so none is ever notified, and removing one
     * that was never added returns normally.
     */
    public static final FlowCollectorBufferStatusManagerService FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SERVICE = new FlowCollectorBufferStatusManagerService() {
        @Override
        public void addListener(FlowCollectorBufferStatusListener listener) {

        }

        @Override
        public void removeListener(FlowCollectorBufferStatusListener listener) {

        }
    };

    public static final DataManagementJobService DATA_MANAGEMENT_JOB = new DataManagementJobService() {
        @Override
        public DataManagementResult startCancellable(JobDetail jobDetail) {
            return null;
        }

        @Override
        public JobDetail queue(DataManagementRequest request) {
            return null;
        }

        public void cancel(JobDetail jobDetail) {

        }
    };

    /**
     * The setters for the alert, dashboard, flow and SNMP store sample-base configs and for node
     * configs require MANAGE_DATABASE with CapabilityAccess, while every getter is unannotated.
     * Each getter returns null, so a set followed by a get does not round-trip.
     */
    public static final DataManagementService DATA_MANAGMENT = new DataManagementService() {

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        @Override
        public void setAlertStoreSampleBaseConfig(SampleBaseConfig flowStoreSampleBaseConfig) {

        }

        @Override
        public SampleBaseConfig getAlertStoreSampleBaseConfig() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        @Override
        public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {

        }

        @Override
        public NodeConfigsMapWrapper getNodeConfigs() {
            return null;
        }

        // Returns null for any NodeId, which matches getNodeConfigs also returning null rather
        // than an empty wrapper.
        @Override
        public NodeConfig getNodeConfig(NodeId nodeId) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        @Override
        public void setDashboardStoreSampleBaseConfig(SampleBaseConfig dashboardStoreSampleBaseConfig) {

        }

        @Override
        public SampleBaseConfig getDashboardStoreSampleBaseConfig() {
            return null;
        }

        @Override
        public SampleBaseConfig getFlowStoreSampleBaseConfig() {
            return null;
        }

        @Override
        public SampleBaseConfig getSnmpStoreSampleBaseConfig() {
            return null;
        }
        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        @Override
        public void setFlowStoreSampleBaseConfig(SampleBaseConfig flowStoreSampleBaseConfig) {

        }
        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        @Override
        public void setSnmpStoreSampleBaseConfig(SampleBaseConfig snmpStoreSampleBaseConfig) {

        }
    };

    /**
     * Only setNetflowColorMappings is gated, by MANAGE_FLOW_FILTERS. It takes six mapping kinds in
     * one call: DSCP, port, IP address, byte count, rate and performance. It keeps none of them,
     * and stream listeners are not stored, so no change is ever pushed.
     */
    public static final FlowColorMappingManagerService FLOW_COLOR_MAPPING_MANAGER_SERVICE = new FlowColorMappingManagerService() {
        @RequiresCapabilities(Capability.MANAGE_FLOW_FILTERS)
        @CapabilityAccess(Capability.MANAGE_FLOW_FILTERS)
        @Override
        public void setNetflowColorMappings(DscpColorMappings dscpColorMappings, PortColorMappings portColorMappings, IpAddressColorMappings ipAddressColorMappings,
                                            ByteCountColorMappings byteCountColorMappings, RateColorMappings rateColorMappings, PerformanceColorMappings performanceColorMappings) {

        }

        @Override
        public void addStream(ReplicateFlowColorMappingManagerListener listener) {

        }

        @Override
        public void removeStream(ReplicateFlowColorMappingManagerListener listener) {

        }

    };

    public static final ForwardingTableManagerService FORWARDING_TABLE_MANAGER_SERVICE = new ForwardingTableManagerService() {
        @Override
        public void addForwardingTableEventListener(ReplicateForwardingTableEventListener listener) {

        }

        @Override
        public void removeForwardingTableEventListener(ReplicateForwardingTableEventListener listener) {

        }

        public boolean isRoutingRefreshErrored(DeviceSerial deviceSerial) {
            return false;
        }

        @Override
        public void cancelReloadDeviceForwardingTables() {

        }

        // The abbreviated reload variants take an AddressMaskPrefix that is not read, so a null
        // prefix is accepted, as is an empty serial list in the bulk form.
        @Override
        public void reloadDeviceAbbreviatedForwardingTable(DeviceSerial serial, AddressMaskPrefix prefix) {

        }

        @Override
        public void reloadDeviceAbbreviatedForwardingTables(List<DeviceSerial> deviceSerials, AddressMaskPrefix prefix) {

        }

        @Override
        public void reloadDeviceForwardingTable(DeviceSerial serial) {

        }

        @Override
        public void reloadDeviceForwardingTables(List<DeviceSerial> deviceSerials) {

        }

        @Override
        public FullForwardingTableResults reloadDeviceVrfTable(DeviceSerial serial, String vrf) {
            return null;
        }

        // getMostRecentFullForwardingTableResults is overloaded with different return types: full
        // results for the serial-only form, and filtered results when RouteFilterSettings and
        // maxEntries are given. Java allows this because the parameter lists differ. maxEntries is
        // not checked, so zero or a negative value is accepted.
        public FullForwardingTableResults getMostRecentFullForwardingTableResults(DeviceSerial serial) {
            return null;
        }

        public FilteredForwardingTableResults getMostRecentFullForwardingTableResults(DeviceSerial serial, RouteFilterSettings filterSettings, int maxEntries) {
            return null;
        }

        // The completeTable flag is ignored; both true and false yield null, as does the
        // ForwardingTableResults variant below.
        public FullForwardingTableResults getFullForwardingTableResults(DeviceSerial serial, boolean completeTable) {

            return null;
        }

        public ForwardingTableResults getForwardingTableResults(DeviceSerial serial, boolean completeTable) {
            return null;
        }

        public FilteredForwardingTableResults getVrfFullForwardingTableResults(DeviceSerial serial, String vrf, RouteFilterSettings filterSettings, int maxEntries) {
            return null;
        }

        public RoutingProtocolFilteredResults getForwardingTableEntriesByProtocol(DeviceSerial serial, RouteFilterSettings filterSettings) {
            return null;
        }
    };


    /**
     * Most getters return null, but the interface-connection queries return non-null values: a
     * no-connection instance for one interface, and immutable empty maps for the map forms.
     * containsInterfaceConnection answers false, which matches those results. No method carries a
     * capability annotation.
     */
    public static final OobReplicableHierarchyMonitorModel HIERARCHY_MONITOR_MODEL_SERVICE = new OobReplicableHierarchyMonitorModel() {
        @Override
        public void addMonitorModelListener(MonitorModelListener listener) {

        }

        @Override
        public void removeMonitorModelListener(MonitorModelListener listener) {

        }

        @Override
        public List<RouterMonitorModel> getRouters() {
            return null;
        }

        @Override
        public RouterMonitorModel getRouter(DeviceSerial serial) {
            return null;
        }

        @Override
        public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {
            return null;
        }

        @Override
        public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {
            return null;
        }

        @Override
        public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
            return null;
        }

        @Override
        public ServicePolicyMonitorModel getServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
            return null;
        }

        @Override
        public RouteMapMonitorModel getRouteMap(DeviceSerial serial, String interfaceName) {
            return null;
        }

        @Override
        public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {

        }

        @Override
        public ReplicableState<MonitorModelDto> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<MonitorModelDto> getOobReplicableState(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
            return null;
        }

        @Override
        public VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanIndex) {
            return null;
        }

        @Override
        public List<VlanMonitorModel> getVlansForRouter(DeviceSerial deviceSerial) {
            return null;
        }

        // Has no @Override and answers false for every serial and ifIndex, including negative
        // indices.
        public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            return false;
        }

        @Override
        public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
            // Unlike the other getters, this delegates to
            // InterfaceInfoConnection.getNoConnectionInstance instead of returning a null literal;
            // the ifIndex is not checked against any device.
            return InterfaceInfoConnection.getNoConnectionInstance();
        }

        public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
            // Collections.emptyMap returns an immutable map, so a caller that puts entries into
            // the result gets UnsupportedOperationException; copy it first if it must be changed.
            return Collections.emptyMap();
        }

        @Override
        public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
            // Also an immutable empty map, so the outer per-device map has no keys, and a lookup
            // by any serial yields null.
            return Collections.emptyMap();
        }
    };

    /**
     * Stream listeners for historical device info are accepted and discarded; neither method has a
     * capability annotation.
     */
    public static final HistoricalDeviceInfoClientServerManagerService2 HISTORICAL_DEVICE_INFO_SERVICE = new HistoricalDeviceInfoClientServerManagerService2() {
        @Override
        public void addStream(ReplicateHistoricalDeviceInfoListener listener) {

        }

        @Override
        public void removeStream(ReplicateHistoricalDeviceInfoListener listener) {
        }

    };

    /**
     * performChanges requires MANAGE_IP_MAPPING with both annotations and applies none of the ops,
     * so an empty list and a list with conflicting ops behave alike. The stream methods are
     * unannotated, and their listeners are never notified.
     */
    public static final IpAddressPropertiesService IP_ADDRESS_PROPERTIES_SERVICE = new IpAddressPropertiesService() {

        @Override
        @RequiresCapabilities(Capability.MANAGE_IP_MAPPING)
        @CapabilityAccess(Capability.MANAGE_IP_MAPPING)
        public void performChanges(List<IpAddressPropertyChangeOp> ops) {

        }

        @Override
        public void addStream(ReplicateIpAddressPropertiesListener listener) {

        }

        @Override
        public void removeStream(ReplicateIpAddressPropertiesListener listener) {

        }
    };

    /**
     * performChanges carries RequiresCapabilities with MANAGE_APPLICATION_GROUPS but, unlike the
     * IP address service above, no CapabilityAccess. The ReplicablePropertyChangeOp list is not
     * read.
     */
    public static final ApplicationGroupPropertiesService APPLICATION_GROUP_PROPERTIES_SERVICE = new ApplicationGroupPropertiesService() {
        @Override
        @RequiresCapabilities(Capability.MANAGE_APPLICATION_GROUPS)
        public void performChanges(List<ReplicablePropertyChangeOp> ops) {

        }

        @Override
        public void addStream(ReplicableStateEventChangeListener listener) {

        }

        @Override
        public void removeStream(ReplicableStateEventChangeListener listener) {

        }
    };

    public static final UserDefinedEntityPropertiesService USER_DEFINED_ENTITY_PROPERTIES_SERVICE = new UserDefinedEntityPropertiesService() {
        @RequiresCapabilities(Capability.MANAGE_TAGGING)
        @CapabilityAccess(Capability.MANAGE_TAGGING)
        public void performChanges(List<UserDefinedEntityPropertyChangeOp> changes) {

        }

        @Override
        public void addStream(ReplicateUserDefinedEntityPropertiesListener listener) {

        }

        @Override
        public void removeStream(ReplicateUserDefinedEntityPropertiesListener listener) {

        }
    };

    /**
     * fireState has no listeners to notify because addListener stores nothing, so calling
     * fireState after adding a listener produces no callback.
     */
    public static final IpslaManagerService IPSLA_MANAGER_SERVICE = new IpslaManagerService() {

        @Override
        public void fireState() {

        }

        @Override
        public void addListener(IpslaDataListener eventListener) {

        }

        @Override
        public void removeListener(IpslaDataListener eventListener) {

        }
    };

    /**
     * Both getters return null, so a caller reading a feature flag from getLicenseFeatures must
     * handle a missing LicenseFeatures object before dereferencing it.
     */
    public static final LicensePropertiesService LICENSE_PROPERTIES_SERVICE = new LicensePropertiesService() {
        @Override
        public LicenseFeatures getLicenseFeatures() {
            return null;
        }

        @Override
        public LicenseMiscProperties getMiscProperties() {
            return null;
        }
    };

    /**
     * Every method requires CONFIGURE_LOGIN_SETTINGS. The getters carry only RequiresCapabilities,
     * while the setters, the trusted-certificate add and remove, and testLdapServerSettings also
     * carry CapabilityAccess.
     */
    public static final LoginSettingsManager LOGIN_SETTINGS_MANAGER = new LoginSettingsManager() {
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public String getBanner() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void setBanner(String banner) {

        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public LoginSettings getLoginSettings() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void setLoginSettings(LoginSettings loginSettings) {

        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public PasswordConstraints getPasswordConstraints() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void setPasswordConstraints(PasswordConstraints constraints) {

        }

        // Returns the primitive 0 rather than null. setMaxStoredPreviousPasswords ignores its
        // count, so a negative or very large count is accepted, and this getter still returns 0
        // afterwards.
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public int getMaxStoredPreviousPasswords() {
            return 0;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void setMaxStoredPreviousPasswords(int count) {

        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public LdapAuthenticationProperties getLdapAuthenticationProperties() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void setLdapAuthenticationProperties(LdapAuthenticationProperties ldapAuthProperties) {

        }

        // Returns a null array, not an empty one, for any hostname and port. The port is not
        // range-checked, so 0 or a value above 65535 is accepted.
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public X509Certificate[] retrieveServerSslCertChain(String hostname, int port) {
            return null;
        }

        // Returns null, and the certificate add and remove methods keep nothing, so adding a
        // certificate and then reading the list back still yields null.
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        public List<X509Certificate> getLdapServerTrustedSslCerts() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void addLdapServerTrustedSslCert(X509Certificate trustedServerSslCert) {

        }

        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public void removeLdapServerTrustedSslCert(X509Certificate trustedServerSslCert) {

        }

        // Although it returns a result, this method is annotated like a setter, with both
        // annotations; the LdapAuthenticationTestResult is null for any properties.
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_LOGIN_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_LOGIN_SETTINGS)
        public LdapAuthenticationTestResult testLdapServerSettings(LdapAuthenticationProperties ldapProperties) {
            return null;
        }
    };

    /**
     * updateRepository takes the protocol definitions and the display filters together, requires
     * MANAGE_FLOW_FILTERS, and stores neither list. The filter-change streams are unannotated, and
     * nothing is ever sent to them.
     */
    public static final NFDisplayFilterService NF_DISPLAY_FILTER_SERVICE = new NFDisplayFilterService() {
        @Override
        @RequiresCapabilities(Capability.MANAGE_FLOW_FILTERS)
        @CapabilityAccess(Capability.MANAGE_FLOW_FILTERS)
        public void updateRepository(List<ProtocolApplicationDefinition> definitionList, List<NFDisplayFilter> displayFilterList) {

        }

        @Override
        public void addFilterChangeStream(NFReplicateDisplayFilterChangeListener listener) {

        }

        @Override
        public void removeFilterChangeStream(NFReplicateDisplayFilterChangeListener listener) {

        }
    };

    /**
     * There are three start entry points: two take a JobDetail with or without a progress
     * subscriber, and one runs immediately for a given user. All three return a null CommandResult
     * and never call the subscriber. queue returns a null JobDetail, and cancel ignores its
     * argument.
     */
    public static final NFService NF_SERVICE = new NFService() {
        @Override
        public CommandResult startCancellable(JobDetail jobDetail) {
            return null;
        }

        @Override
        public CommandResult startCancellable(JobDetail jobDetail, NFSystemRefreshProgressSubscriber requestSubscriber) {
            return null;
        }

        @Override
        public CommandResult startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail, NFSystemRefreshProgressSubscriber requestSubscriber) {
            return null;
        }

        @Override
        public CommandResult start(NFRequest request) {
            return null;
        }

        @Override
        public void cancel(JobDetail detail) {

        }

        @Override
        public JobDetail queue(NFRequest request) {
            return null;
        }
    };

    /**
     * executeQuery never calls the listener it is given. Listener registration is keyed by the
     * request, but nothing is stored, so removing with a different request than the one used to
     * add makes no difference.
     */
    public static final NFSystemDashboardService NF_SYSTEM_DASHBOARD_SERVICE = new NFSystemDashboardService() {
        @Override
        public void executeQuery(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener listener) {

        }

        @Override
        public void addListener(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener listener) {

        }

        @Override
        public void removeListener(ServerFlowDashboardRequest serverFlowDashboardRequest, NFSystemDashboardListener listener) {

        }

        // setFlexSearchString requires CONFIGURE_FLOW_DASHBOARD_SOURCE and drops the string.
        // getFlexSearchString is unannotated and returns null, so setting a value and reading it
        // back gives null.
        @Override
        @RequiresCapabilities(Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE)
        @CapabilityAccess(Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE)
        public void setFlexSearchString(String flexSearchString) {

        }

        @Override
        public String getFlexSearchString() {
            return null;
        }
    };

    /**
     * addListener takes the technology, the interval and then the listener, while removeListener
     * takes the technology, the listener and then the interval; each call must follow its own
     * signature's order. Neither method records anything.
     */
    public static final AlertsDashboardService ALERTS_DASHBOARD_SERVICE = new AlertsDashboardService() {
        @Override
        public void addListener(AlertTechnology source, Interval interval, AlertsDashboardListener listener) {
        }

        @Override
        public void removeListener(AlertTechnology source, AlertsDashboardListener listener, Interval interval) {

        }
    };

    /**
     * No method here carries a capability annotation. Every identity getter returns null and every
     * capability test returns false, so this object gives no username, role or capability set.
     */
    public static final OobReplicableCurrentUserManager OOB_REPLICABLE_CURRENT_USER_MANAGER = new OobReplicableCurrentUserManager() {
        @Override
        public void addCurrentUserManagerListener(CurrentUserManagerListener listener) {

        }

        @Override
        public void removeCurrentUserManagerListener(CurrentUserManagerListener listener) {

        }

        @Override
        public String getUsername() {
            return null;
        }

        @Override
        public Role getRole() {
            return null;
        }

        @Override
        public Set<Capability> getCapabilities() {
            return null;
        }

        // Answers false for any input, including an empty varargs call that names no capability,
        // so false here says nothing about which capability is lacking.
        @Override
        public boolean hasCapabilities(Capability... capabilities) {
            return false;
        }

        @Override
        public boolean hasCapabilities(List<Capability> requiredCapabilities) {
            return false;
        }

        // Both hasAnyCapabilities overloads also answer false, so hasCapabilities and
        // hasAnyCapabilities agree for every input, list or varargs.
        @Override
        public boolean hasAnyCapabilities(Capability... capabilities) {
            return false;
        }

        @Override
        public boolean hasAnyCapabilities(List<Capability> optionalCapabilities) {
            return false;
        }

        @Override
        public UserDeviceAccess getDeviceAccess() {
            return null;
        }

        @Override
        public boolean isUsingLdap() {
            return false;
        }

        @Override
        public boolean isPasswordChangeSuspended() {
            return false;
        }

        // Returns false and never throws PasswordConstraintsException or ReusedPasswordException,
        // so a weak or reused new password gets the same answer as any other.
        @Override
        public boolean changePassword(String oldPassword, String newPassword) throws PasswordConstraintsException, ReusedPasswordException {
            return false;
        }

        @Override
        public void addOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {

        }

        @Override
        public ReplicableState<CurrentUserManagerEvent> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<CurrentUserManagerEvent> getOobReplicableState(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
            return null;
        }

        // getApiKey returns null while generateApiKey and removeApiKey return false, so generating
        // a key and reading it back still yields null; isRestApiEnabled likewise answers false.
        @Override
        public String getApiKey() {
            return null;
        }

        @Override
        public boolean generateApiKey() {
            return false;
        }

        @Override
        public boolean removeApiKey() {
            return false;
        }

        @Override
        public boolean isRestApiEnabled() {
            return false;
        }

        @Override
        public SessionInfo getSessionInfo() {
            return null;
        }
    };

    /**
     * The account-management methods require MANAGE_OTHER_USER_ACCOUNTS with both annotations. The
     * replicable-state pair, getDisplayName, setDisplayName, hasUser and updateUsers carry none.
     */
    public static final OobReplicableUserAccountManager OOB_REPLICABLE_USER_ACCOUNT_MANAGER = new OobReplicableUserAccountManager() {
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @Override
        public void addUserAccountManagerListener(UserAccountManagerListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @Override
        public void removeUserAccountManagerListener(UserAccountManagerListener listener) {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public List<String> getUsers() {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void removeUsersByLdapServerId(String ldapServerId) {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public List<UserInfo> getUserInfos() {
            return null;
        }

        // addUser takes ten arguments and uses none of them. It never throws UserExistsException
        // or PasswordConstraintsException, so adding the same username twice returns normally both
        // times.
        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void addUser(String username, String password, UserDirectory userDirectory, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName, SessionInfo who, UserActivitySource userActivitySource)
                throws UserExistsException, PasswordConstraintsException {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void addUsers(List<LdapFoundUser> ldapFoundUsers, Role role, String ldapServerId, SessionInfo who, UserActivitySource userActivitySource) {

        }

        // Declares NoSuchUserException but returns normally for any username, including one that
        // hasUser reports as absent.
        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void removeUser(String username, SessionInfo who, UserActivitySource userActivitySource) throws NoSuchUserException {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void removeUsers(List<LdapFoundUser> ldapFoundUsers, SessionInfo who, UserActivitySource userActivitySource) {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void resetPassword(String username, String password) {

        }

        // Each per-user getter from here on declares NoSuchUserException yet returns null or false
        // for every username, so a null result does not show whether the user exists.
        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public UserDirectory getDirectory(String username) throws NoSuchUserException {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public Role getRole(String username) throws NoSuchUserException {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void setRole(String username, Role role, SessionInfo who, UserActivitySource userActivitySource) throws NoSuchUserException {
        }

        // Answers false for every username, and setUserActivated ignores its flag, so activating a
        // user and then querying still gives false.
        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public boolean isUserActivated(String username) throws NoSuchUserException {
            return false;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void setUserActivated(String username, boolean activated, SessionInfo who, UserActivitySource userActivitySource) throws NoSuchUserException {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo who, UserActivitySource userActivitySource) throws NoSuchUserException {

        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {
            return null;
        }

        @Override
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {

        }

        @Override
        public void addOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {

        }

        @Override
        public ReplicableState<List<UserAccount>> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<List<UserAccount>> getOobReplicableState(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
            return null;
        }

        // Returns null rather than an empty LdapFoundUsers, so callers must null-check before
        // reading the found users.
        @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @CapabilityAccess(Capability.MANAGE_OTHER_USER_ACCOUNTS)
        @Override
        public LdapFoundUsers findAllUsersOnLdapServer() {
            return null;
        }

        @Override
        public String getDisplayName(String userName) throws NoSuchUserException {
            return null;
        }

        @Override
        public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
        }

        // Answers false for every name, consistent with getUsers and getUserInfos returning null.
        @Override
        public boolean hasUser(String username) {
            return false;
        }

        // Takes the LDAP users and the server id without a capability annotation and reads
        // neither, so an empty list and a null server id behave alike.
        @Override
        public void updateUsers(List<LdapFoundUser> ldapFoundUsers, String ldapServerId) {

        }


    };

    /**
     * Changes to the custom application list require CUSTOM_APPLICATIONS with both annotations.
     * Reads, listener methods and the replicable-state pair are unannotated. Every read returns
     * null except getCustomApplicationIndex, which returns 0.
     */
    public static final OobReplicableCustomApplicationsManager CUSTOM_APPLICATIONS_MANAGER = new OobReplicableCustomApplicationsManager() {

        @Override
        public void addCustomApplicationChangeListener(CustomApplicationChangeListener listener) {

        }

        @Override
        public void removeCustomApplicationChangeListener(CustomApplicationChangeListener listener) {

        }

        @Override
        public List<CustomApplication> getCustomApplications() {
            return null;
        }

        // Returns null and keeps no reference to the listener, exactly as
        // addCustomApplicationChangeListener does, so no change events follow this call.
        @Override
        public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
            return null;
        }

        // Declares IndexOutOfBoundsException but never throws it: any index, including a negative
        // one, yields null.
        @Override
        public CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException {
            return null;
        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void setCustomApplications(List<CustomApplication> customApplications) throws DuplicateObjectException {

        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void addCustomApplication(CustomApplication customApplication) throws ObjectExistsException {

        }

        // The priority overload ignores the priority, so an out-of-range value does not raise the
        // declared IndexOutOfBoundsException, and ObjectExistsException is never thrown for a
        // duplicate.
        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void addCustomApplication(CustomApplication customApplication, int priority) throws ObjectExistsException, IndexOutOfBoundsException {

        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void removeCustomApplication(int index) throws IndexOutOfBoundsException {

        }

        @Override
        public CustomApplication getCustomApplication(UUID id) throws NoSuchObjectException {
            return null;
        }

        // Returns 0 for every UUID and never throws NoSuchObjectException, so an unknown id looks
        // the same as the first position in a list. getCustomApplicationAndIndex below returns
        // null rather than a pair.
        @Override
        public int getCustomApplicationIndex(UUID id) throws NoSuchObjectException {
            return 0;
        }

        @Override
        public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(UUID id) throws NoSuchObjectException {
            return null;
        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void removeCustomApplication(UUID id) throws NoSuchObjectException {

        }

        // There are three updateCustomApplication overloads: the application alone, the
        // application with a new priority, and a UUID with a new priority. None reads its
        // arguments or throws its declared exceptions.
        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void updateCustomApplication(CustomApplication customApplication) throws NoSuchObjectException {

        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void updateCustomApplication(CustomApplication customApplication, int newPriority) throws NoSuchObjectException, IndexOutOfBoundsException {

        }

        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void updateCustomApplication(UUID id, int newPriority) throws NoSuchObjectException, IndexOutOfBoundsException {

        }

        // Declares IllegalArgumentException but accepts any list of change events, including an
        // empty or null list, without throwing.
        @RequiresCapabilities(Capability.CUSTOM_APPLICATIONS)
        @CapabilityAccess(Capability.CUSTOM_APPLICATIONS)
        @Override
        public void performChanges(List<CustomApplicationChangeEvent> customApplicationChanges) throws IllegalArgumentException {

        }

        @Override
        public void addOobReplicableListener(ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {

        }

        @Override
        public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState(ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
            return null;
        }
    };

    /**
     * checkConnection and isDebugRunning both answer true, so every serial appears to have a
     * connection and a running debug session, even after stopDebugUnclassified. Only
     * restoreDefaultPortMapping adds CapabilityAccess to CONFIGURE_REMOTE_DEVICE_ADVANCED, and
     * isDebugRunning is unannotated.
     */
    public static final NbarPortManager NBAR_PORT_MANAGER = new NbarPortManager() {

        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public boolean checkConnection(DeviceSerial deviceSerial, String userName) throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException,
                AuthorizationException, ConnectionUnconfiguredException {
            return true;
        }

        // startDebugUnclassified and stopDebugUnclassified declare CLI and IO exceptions yet
        // return normally without using the connection settings, so a null cliConnectionSettings
        // is accepted.
        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public void stopDebugUnclassified(DeviceSerial deviceSerial, String userName, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                NoSuchDeviceException, NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException,
                UnexpectedModeException, ConnectionUnavailableException {

        }

        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public void startDebugUnclassified(DeviceSerial deviceSerial, String userName, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                NoSuchDeviceException, NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException,
                UnexpectedModeException, ConnectionUnavailableException {

        }

        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @CapabilityAccess(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public void restoreDefaultPortMapping(DeviceSerial deviceSerial, PortMapInfo portMapInfo, String userName, CliConnectionSettings cliConnectionSettings)
                throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException, ConfigureAuthenticationException, ConfigureIOException,
                CliConfigureException, ConnectionUnavailableException {

        }

        // Returns null for any serial; none of its eleven declared exceptions is ever thrown.
        @RequiresCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)
        @Override
        public UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException,
                NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException,
                UnexpectedModeException, ConnectionUnavailableException, ConfigureException {
            return null;
        }

        @Override
        public boolean isDebugRunning(DeviceSerial deviceSerial) {
            return true;
        }
    };

    /**
     * Follows the same queue, start and cancel shape as the other job services here. queue returns
     * a null JobDetail, both start variants return a null Result, and the immediate variant's user
     * argument is not read.
     */
    public static final QosReportService QOS_SERVICE = new QosReportService() {
        @Override
        public Result startCancellable(JobDetail jobDetail) {
            return null;
        }

        @Override
        public Result startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail) {
            return null;
        }

        @Override
        public void cancel(JobDetail detail) {

        }

        @Override
        public JobDetail queue(JobRequest request) {
            return null;
        }
    };

    public static final RoutingManagerService ROUTING_MANAGER_SERVICE = new RoutingManagerService() {
        public NextHopResults routeDestination(NextHopRoutingSettings routingSettings) {
            return null;
        }
    };

    /**
     * The capability annotations vary by area. Devices need ADD_EDIT_REMOVE_DEVICE, generic
     * network objects MANAGE_GNO, store configs MANAGE_DATABASE, custom reports and schedules
     * MANAGE_REPORTS, IPSLA thresholds MANAGE_IPSLA_DASHBOARD, and subnet overrides
     * OVERRIDE_TOPOLOGY_SUBNETS. The getters and the device-names flag are unannotated.
     */
    public static final SdfConfigManagerService SDF_CONFIG_MANAGER_SERVICE = new SdfConfigManagerService() {

        @Override
        public ConfigManagerStateDto getConfigManagerState() {
            return null;
        }

        // Both addDevice overloads, one with a NodeId and one without, and addDeviceBulk answer
        // true for any input, while the generic network object adds answer false. A caller that
        // reads the boolean as success sees devices accepted and objects refused.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public boolean addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            return true;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            return true;
        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
            return true;
        }

        // Answers true even for a serial that was never added, since nothing is tracked.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public boolean removeDevice(DeviceSerial serial) {
            return true;
        }

        // Takes an activity description string that is not read; an empty collection returns
        // normally.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        @Override
        public void removeDeviceBulk(Collection<DeviceSerial> devices, String activityDescription) {

        }

        // The device settings and device info setters, single and bulk, have no @Override and keep
        // nothing.
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public void setDeviceSettings(DeviceSerial serial, DeviceSettings newDeviceSettings) {

        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> deviceSerialSettingsMap) {

        }
        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public void setDeviceInfo(DeviceSerial serial, DeviceInfo deviceInfo) {

        }

        @RequiresCapabilities(Capability.ADD_EDIT_REMOVE_DEVICE)
        @CapabilityAccess(Capability.ADD_EDIT_REMOVE_DEVICE)
        public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> serialDeviceInfoMap) {

        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        @Override
        public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        @Override
        public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {

        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        @Override
        public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
            return false;
        }

        // These four store-config setters are separate from the sample-base setters of
        // DATA_MANAGMENT but are gated by the same MANAGE_DATABASE capability, and none has
        // @Override.
        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        public void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_DATABASE)
        @CapabilityAccess(Capability.MANAGE_DATABASE)
        public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {

        }

        @Override
        public void addSdfConfigStream(SdfConfigListener listener) {

        }

        @Override
        public void removeSdfConfigStream(SdfConfigListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        @Override
        public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects) {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        @Override
        public void removeGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects) {

        }

        // Returns a null PropNode, so callers walking the snapshot tree must check for null first.
        @Override
        public PropNode getConfigSnapshot() {
            return null;
        }

        // Adding, removing, bulk-removing and setting custom reports all require MANAGE_REPORTS,
        // and none of these methods has @Override.
        @RequiresCapabilities(Capability.MANAGE_REPORTS)
        @CapabilityAccess(Capability.MANAGE_REPORTS)
        public void addCustomReport(CustomReport preference) {

        }

        @RequiresCapabilities(Capability.MANAGE_REPORTS)
        @CapabilityAccess(Capability.MANAGE_REPORTS)
        public void removeCustomReport(CustomReport preference) {

        }

        @RequiresCapabilities(Capability.MANAGE_REPORTS)
        @CapabilityAccess(Capability.MANAGE_REPORTS)
        public void removeCustomReportBulk(Collection<CustomReport> customPreferences) {

        }

        @RequiresCapabilities(Capability.MANAGE_REPORTS)
        @CapabilityAccess(Capability.MANAGE_REPORTS)
        public void setCustomReport(CustomReport existingCustomReport) {

        }

        // setIpslaThresholdSettings is gated but getIpslaThresholdSettings is not, and the getter
        // returns null, so the setter's value is never read back.
        @RequiresCapabilities(Capability.MANAGE_IPSLA_DASHBOARD)
        @CapabilityAccess(Capability.MANAGE_IPSLA_DASHBOARD)
        @Override
        public void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThrehsoldSettings) {

        }

        @Override
        public IpslaThresholdSettings getIpslaThresholdSettings() {
            return null;
        }

        // setReportSchedule is gated by MANAGE_REPORTS, while getReportSchedule is unannotated and
        // returns null.
        @RequiresCapabilities(Capability.MANAGE_REPORTS)
        @CapabilityAccess(Capability.MANAGE_REPORTS)
        @Override
        public void setReportSchedule(ReportSchedule newReportSchedule) {

        }

        @Override
        public ReportSchedule getReportSchedule() {
            return null;
        }

        // Carries no capability annotation, and isUseDeviceNames answers false whatever was set.
        @Override
        public void setUseDeviceNames(boolean useDeviceNames) {

        }

        @Override
        public boolean isUseDeviceNames() {
            return false;
        }

        // The subnet override mutators carry RequiresCapabilities only, without CapabilityAccess.
        // The boolean forms answer false, and no map or set argument is read.
        @RequiresCapabilities(Capability.OVERRIDE_TOPOLOGY_SUBNETS)
        @Override
        public boolean setGlobalSubnetOverride(boolean enable) {
            return false;
        }

        @RequiresCapabilities(Capability.OVERRIDE_TOPOLOGY_SUBNETS)
        @Override
        public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfaceIds) {
            // Collections.emptySet is immutable, so a caller that adds to the returned set gets
            // UnsupportedOperationException.
            return Collections.emptySet();
        }

        @RequiresCapabilities(Capability.OVERRIDE_TOPOLOGY_SUBNETS)
        @Override
        public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> subnetOverrideInterfaceIds) {
            return false;
        }

        @RequiresCapabilities(Capability.OVERRIDE_TOPOLOGY_SUBNETS)
        @Override
        public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
            return false;
        }

        @RequiresCapabilities(Capability.OVERRIDE_TOPOLOGY_SUBNETS)
        @Override
        public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
            return false;
        }

        @Override
        public SubnetOverrideSettings getSubnetOverrideSettings() {
            // Returns ImmutableSubnetOverrideSettings.emptyInstance() rather than a null literal,
            // and the override mutators above never change what it returns.
            return ImmutableSubnetOverrideSettings.emptyInstance();
        }
    };

    /**
     * No method carries a capability annotation. Each show command returns null, whether its
     * result type is a parsed object such as AclResults or a raw String, and none throws its
     * declared ConnectionUnavailableException or NoSuchDeviceException.
     */
    public static final ShowCommandManager SHOW_COMMAND_MANAGER = new ShowCommandManager() {

        @Override
        public AclResults showACL(DeviceSerial deviceSerial) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        @Override
        public String showInterface(DeviceSerial deviceSerial, String interfaceName) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        @Override
        public String showPolicyMap(DeviceSerial deviceSerial, String policyMapName) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        @Override
        public String showPolicyMapInterface(DeviceSerial deviceSerial, String interfaceName) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        @Override
        public RouteMapResults showRouteMap(DeviceSerial deviceSerial) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        // Returns null, not an empty list, for any domain string.
        @Override
        public List<String> showPfrServiceProviders(DeviceSerial deviceSerial, String domain) throws ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

        // Only showVersion also declares NodeUnavailableException, and it never throws it.
        @Override
        public String showVersion(DeviceSerial deviceSerialNumber) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            return null;
        }

    };

    /**
     * The per-user layout methods take a client username and are unannotated; only
     * storeMasterLayout requires MASTER_TOPOLOGY_LAYOUT_MANAGEMENT. Nothing is kept, so hasLayout
     * and hasMasterLayout answer false, and both getters return null even right after a store.
     */
    public static final SystemTopologyLayoutService SYSTEM_TOPOLOGY_LAYOUT_SERVICE = new SystemTopologyLayoutService() {
        @Override
        public void storeLayout(String clientUsername, PropNode layout) {

        }

        @Override
        public PropNode getLayout(String clientUsername) {
            return null;
        }

        @Override
        public boolean hasLayout(String clientUsername) {
            return false;
        }

        @Override
        public boolean hasMasterLayout() {
            return false;
        }

        @RequiresCapabilities(Capability.MASTER_TOPOLOGY_LAYOUT_MANAGEMENT)
        @CapabilityAccess(Capability.MASTER_TOPOLOGY_LAYOUT_MANAGEMENT)
        @Override
        public void storeMasterLayout(PropNode layout) {

        }

        @Override
        public PropNode getMasterLayout() {
            return null;
        }
    };

    /**
     * Every method requires CONFIGURE_EMAIL, and setAppMailerConfig and sendTestMail also carry
     * CapabilityAccess. isConfigured answers false and getAppMailerConfig returns null, so the two
     * agree.
     */
    public static final AppMailerService APP_MAILER_SERVICE = new AppMailerService() {
        @RequiresCapabilities(Capability.CONFIGURE_EMAIL)
        @Override
        public AppMailerConfig getAppMailerConfig() {
            return null;
        }

        @RequiresCapabilities(Capability.CONFIGURE_EMAIL)
        @CapabilityAccess(Capability.CONFIGURE_EMAIL)
        @Override
        public void setAppMailerConfig(AppMailerConfig appMailerConfig) {

        }

        @RequiresCapabilities(Capability.CONFIGURE_EMAIL)
        @Override
        public boolean isConfigured() {
            return false;
        }

        // Sends nothing and never throws its declared MailException, so a null or malformed
        // Address returns normally.
        @CapabilityAccess(Capability.CONFIGURE_EMAIL)
        @RequiresCapabilities(Capability.CONFIGURE_EMAIL)
        @Override
        public void sendTestMail(Address destinationAddress) throws MailException {

        }
    };

    /**
     * Adding a notifier or trigger config listener is unannotated, while removing one requires
     * MANAGE_ALERTS with both annotations, so the add and remove sides of each pair declare
     * different requirements.
     */
    public static final AlertsManagerService ALERTS_MANAGER_SERVICE = new AlertsManagerService() {
        public void addNotifierConfigListener(NotifierConfigListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void removeNotifierConfigListener(NotifierConfigListener listener) {

        }

        @Override
        public void addTriggerConfigListener(TriggerConfigListener triggerConfigListener) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        @Override
        public void removeTriggerConfigListener(TriggerConfigListener triggerConfigListener) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setInAppNotifierConfig(InAppNotifierConfig notifierConfig) {

        }

        // getInAppNotifierConfig is unannotated and returns null, while its setter above requires
        // MANAGE_ALERTS.
        @Override
        public InAppNotifierConfig getInAppNotifierConfig() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public List<TriggerDescriptor> getTriggerDescriptors() {
            return null;
        }

        // getStaticTriggerConfig and getStaticTriggerIds declare NoSuchObjectException but return
        // null for any id or group.
        @Override
        public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
            return null;
        }

        @Override
        public List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException {
            return null;
        }

        // Ignores the AlertData and raises nothing, so no listener anywhere in this class receives
        // an alert from it.
        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void generateUnfilteredAlert(AlertData alertData) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public List<ContextTriggerConfig> getContextTriggerConfigs() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {

        }

        // The repeated-alert getters answer false and 0, so an interval of 0 is reported even
        // after setIgnoreRepeatedAlertsInterval is called with another value.
        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public boolean isIgnoreRepeatedAlertsEnabled() {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public long getIgnoreRepeatedAlertsInterval() {
            return 0;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public boolean isSendAlertCleared() {
            return false;
        }

        // isNotifierEnabled is the only flag query in this service without a capability
        // annotation, and it answers false.
        @Override
        public boolean isNotifierEnabled() {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setIgnoreRepeatedAlertsInterval(long ignoreRepeatedAlertsInterval) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setIgnoreRepeatedAlertsEnabled(boolean ignoreRepeatedAlertsEnabled) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setSendAlertCleared(boolean sendAlertCleared) {

        }

        // The logging, email and syslog notifier setters each require MANAGE_ALERTS with both
        // annotations; their getters further down return null.
        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {

        }

        // Adding or removing a context trigger keeps no list, so getContextTriggerConfigs stays
        // null after any add.
        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void removeContextTriggerConfig(ContextTriggerConfig contextTriggerConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @CapabilityAccess(Capability.MANAGE_ALERTS)
        public void addContextTriggerConfig(ContextTriggerConfig contextTriggerConfig) {

        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public LoggingNotifierConfig getLoggingNotifierConfig() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public EmailNotifierConfig getEmailNotifierConfig() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_ALERTS)
        @Override
        public SyslogNotifierConfig getSyslogNotifierConfig() {
            return null;
        }

    };

    public static final GnoImageService GNO_IMAGE_SERVICE = new GnoImageService() {

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        public void storeImage(GnoImageDto image) {

        }

        @RequiresCapabilities(Capability.MANAGE_GNO)
        @CapabilityAccess(Capability.MANAGE_GNO)
        public void deleteImage(GnoImageDto image) {

        }

        // Takes an initial image collection that is neither sent to the listener nor stored.
        public void addStream(GnoImageListener listener, Collection<GnoImageDto> initialImages) {

        }

        public void removeStream(GnoImageListener listener) {

        }
    };

    /**
     * Returns null for any serial and OID and never throws ConnectionUnavailableException, so an
     * unreachable device and a missing object look the same to the caller.
     */
    public static final SnmpDataRetriever SNMP_DATA_RETRIEVER = new SnmpDataRetriever() {
        @Override
        public SnmpObject getSnmpObject(DeviceSerial deviceSerial, Oid oid) throws ConnectionUnavailableException {
            return null;
        }
    };

    /**
     * Every listener and settings method requires CONFIGURE_SESSION_SETTINGS with both
     * annotations, getters included; only the replicable-state methods are unannotated. The
     * replicable state type pairs a global Long with a map from user name to Long.
     */
    public static final OobReplicableSessionSettingsManager OOB_REPLICABLE_SESSION_SETTINGS_MANAGER = new OobReplicableSessionSettingsManager() {
        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public void addSessionSettingsManagerListener(SessionSettingsManagerListener listener) {

        }

        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener) {

        }

        // Returns the primitive 0 for the global timeout, whereas the per-user getter returns a
        // null Long; unboxing that null into a long throws NullPointerException.
        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public long getGlobalSessionTimeoutInterval() {
            return 0;
        }

        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public void setGlobalSessionTimeoutInterval(long timeoutInterval) {

        }

        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public Long getUserSessionTimeoutInterval(String userName) {
            return null;
        }

        // Takes a boxed Long, so null can be passed; the value is not stored either way.
        @RequiresCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)
        @CapabilityAccess(Capability.CONFIGURE_SESSION_SETTINGS)
        @Override
        public void setUserSessionTimeoutInterval(String userName, Long timeoutInterval) {

        }

        @Override
        public void addOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {

        }

        @Override
        public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<ImmutablePair<Long, Map<String, Long>>> getOobReplicableState(ReplicableListener<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> listener) {
            return null;
        }
    };

    /**
     * Follows the session settings pattern, with MANAGE_DNS_SETTINGS on the listener and flag
     * methods. The replicable state and event types are both a bare Boolean.
     */
    public static final OobReplicableDnsSettingsManager OOB_REPLICABLE_DNS_SETTINGS_MANAGER = new OobReplicableDnsSettingsManager() {
        @RequiresCapabilities(Capability.MANAGE_DNS_SETTINGS)
        @CapabilityAccess(Capability.MANAGE_DNS_SETTINGS)
        @Override
        public void addDnsSettingsManagerListener(DnsSettingsManagerListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_DNS_SETTINGS)
        @CapabilityAccess(Capability.MANAGE_DNS_SETTINGS)
        @Override
        public void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener) {

        }

        // Answers false even after setDnsResolutionEnabled(true), since the setter stores nothing.
        @RequiresCapabilities(Capability.MANAGE_DNS_SETTINGS)
        @CapabilityAccess(Capability.MANAGE_DNS_SETTINGS)
        @Override
        public boolean isDnsResolutionEnabled() {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_DNS_SETTINGS)
        @CapabilityAccess(Capability.MANAGE_DNS_SETTINGS)
        @Override
        public void setDnsResolutionEnabled(boolean dnsResolutionEnabled) {

        }

        @Override
        public void addOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {

        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {

        }

        @Override
        public ReplicableState<Boolean> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<Boolean> getOobReplicableState(ReplicableListener<Boolean, Boolean> listener) {
            return null;
        }
    };

    /**
     * Alert listeners are accepted and dropped, with no capability annotation, so none is ever
     * called.
     */
    public static final AlertSource IN_APPLICATION_ALERT_SOURCE = new AlertSource() {
        @Override
        public void addAlertListener(AlertListener listener) {

        }

        @Override
        public void removeAlertListener(AlertListener listener) {

        }
    };

    /**
     * Same shape as IPSLA_MANAGER_SERVICE: addListener stores nothing, so fireState has no
     * registered listener to call and produces no events.
     */
    public static final RoutingNeighborService ROUTING_NEIGHBOR_SERVICE = new RoutingNeighborService() {
        @Override
        public void fireState() {

        }

        @Override
        public void addListener(RoutingDataListener eventListener) {

        }

        @Override
        public void removeListener(RoutingDataListener eventListener) {

        }
    };

    public static final ReportService<ReportRequest, IpslaReportResult> IPSLA_REPORT_SERVICE = new ReportService<ReportRequest, IpslaReportResult>() {
        @Override
        public IpslaReportResult startCancellable(JobDetail jobDetail) {
            return null;
        }

        public void cancel(JobDetail detail) {

        }

        @Override
        public IpslaReportResult execute(ReportRequest request) {
            return null;
        }

        public JobDetail queue(ReportRequest request) {
            return null;
        }
    };

    /**
     * The listener pairs cover interface bandwidth, CPU, memory, NBAR info, interface drops, class
     * info and two dashboards; none is stored, and no method is annotated. The dashboard pairs
     * also take an Interval, which neither side reads.
     */
    public static final QosQueryEngine QOS_QUERY_ENGINE = new QosQueryEngine() {

        @Override
        public void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {

        }

        @Override
        public void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {

        }

        @Override
        public void addCpuUsageListener(QosCpuUsageListener listener) {

        }

        @Override
        public void removeCpuUsageListener(QosCpuUsageListener listener) {

        }

        @Override
        public void addMemoryUsageListener(QosMemoryUsageListener listener) {

        }

        @Override
        public void removeMemoryUsageListener(QosMemoryUsageListener listener) {

        }

        @Override
        public void addNbarInfoListener(QosNbarInfoListener listener) {

        }

        @Override
        public void removeNbarInfoListener(QosNbarInfoListener listener) {

        }

        @Override
        public void addInterfaceDropsListener(QosInterfaceDropsListener listener) {

        }

        @Override
        public void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {

        }

        @Override
        public void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {

        }

        @Override
        public void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {

        }

        @Override
        public void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {

        }

        @Override
        public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {

        }

        @Override
        public void addClassInfoListener(QosClassInfoListener listener) {

        }

        @Override
        public void removeClassInfoListener(QosClassInfoListener listener) {

        }

        // The two getReportDataQuery overloads differ only in the extra per-device TimeFilter map
        // and the time-range map. Both return null, and startTime and endTime are not compared, so
        // an empty or reversed range is accepted.
        @Override
        public QosQueryEvent getReportDataQuery(String requestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerials,
                                                InterfaceDirection direction, QosQueryType queryType, long startTime, long endTime, int numResults,
                                                boolean includeDefaultClass) {
            return null;
        }

        @Override
        public QosQueryEvent getReportDataQuery(String requestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerials,
                                                InterfaceDirection direction, QosQueryType queryType, long startTime, long endTime, int numResults,
                                                boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
                                                Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeDeviceSerialMap) {
            return null;
        }

        // The Immediately variants add a leading user argument and otherwise mirror the queued
        // forms; every one returns null.
        @Override
        public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser, String requestId, String deviceSerial, String flexSearchString, Set<DeviceSerial> deviceSerials,
                                                           InterfaceDirection direction, QosQueryType queryType, long startTime, long endTime, int numResults,
                                                           boolean includeDefaultClass, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
                                                           Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeDeviceSerialMap) {
            return null;
        }

        @Override
        public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser, String requestId,
                                                                             Set<DeviceSerial> deviceSerials, Set<DeviceSerial> viewableSerials,
                                                                             Map<DeviceSerial, Set<String>> interfaceNamesByDeviceSerial, QosQueryType queryType, long startTime, long endTime,
                                                                             boolean isInterface, String flexSearchString, Duration customBinDuration,
                                                                             Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
            return null;
        }

        @Override
        public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser, String requestId, QosQueryType queryType, Set<DeviceSerial> deviceSerials,
                                                                           Set<DeviceSerial> viewableSerials, Map<DeviceSerial, Set<String>> interfaceNamesByDeviceSerial,
                                                                           long startTime, long endTime, String flexSearchString, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
            return null;
        }

        @Override
        public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser liveActionUser, String requestId, String flexSearchString, Set<DeviceSerial> viewableSerials,
                                                                      long startTime, long endTime, Map<DeviceSerial, TimeFilter> timeFilters) {
            return null;
        }

        // generateId returns null, so a request id obtained here and later given to cancelRequest
        // is null; cancelRequest accepts it and does nothing.
        @Override
        public String generateId() {
            return null;
        }

        @Override
        public void cancelRequest(String requestId) {

        }

        @Override
        public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString, Map<DeviceSerial, TimeFilter> timeFilters) {
            return null;
        }


        // The Pair-returning queries return null for the whole pair, not a pair of nulls, so
        // callers must check the pair before calling its accessors.
        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType reportType, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long startDate, long endDate) {
            return null;
        }

        // There are three getBurstableRateData forms: queued with a flex search string and time
        // ranges, Immediately with a user, and one taking FlexFilterEntity values instead of a
        // search string. retainInterfacesWithCapacityOnly changes nothing in any of them.
        @Override
        public List<FlexDataEntry> getBurstableRateData(String requestId, long startDate, long endDate, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                        boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
            return null;
        }

        @Override
        public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String requestId, long startDate, long endDate, String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                        boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
            return null;
        }

        @Override
        public List<FlexDataEntry> getBurstableRateData(String requestId, long startDate, long endDate, Collection<FlexFilterEntity> flexFilterEntities, String directionExpanded, boolean retainInterfacesWithCapacityOnly, Map<DeviceSerial, TimeFilter> timeFilters) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

            return null;
        }

        // The monitor-model status queries return null lists, and the Recordset queries below
        // return null Recordset objects.
        @Override
        public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor) {
            return null;
        }

        @Override
        public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor) {
            return null;
        }

        @Override
        public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {
            return null;
        }

        @Override
        public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {
            return null;
        }

        @Override
        public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {
            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {

            return null;
        }

        @Override
        public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser, String requestId, Set<DeviceSerial> deviceSerials, long start, long end) {
            return null;
        }

        // Typed on IfIndexDirectionId. None of its thirteen arguments is read, including the sort
        // order, maxResults, the bin duration and the boxed truncateField, so a maxResults of 0
        // still returns null.
        @Override
        public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(String requestId, Set<InterfaceStatDatasetType> interfaceDatasetTypes, Set<AggregatedStatType> aggregatedStatisticTypes, InterfaceStatSortBy sortBy, int maxResults, Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap, long startTime, long endTime, boolean handleStartStopRecords, ManualBinDuration binDuration, Integer truncateField, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap, UtilizationThresholdSettings utilizationThresholdSettings) {
            return null;
        }

    };


    /**
     * Every method except subscribe and unSubscribe requires MANAGE_MSI_ENDPOINTS with both
     * annotations, getters and listener methods included. All results are null or false.
     */
    public static final MsiEndpointService MSI_ENDPOINT_SERVICE = new MsiEndpointService() {
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void removeMsiEndpointListener(MsiEndpointListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<MsiEndpoint> getEndpoints() {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void addMsiEndpointListener(MsiEndpointListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<MsiFlow> getFlows(String msiEndPointIp) {
            return null;
        }

        // Ignores duration and isReverse, so a zero or negative duration returns null like any
        // other.
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public MediatraceManagerResult executeMediaTrace(String msiEndPointIp, MsiFlow flow, int duration, boolean isReverse) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void cancelMediaTrace(MsiFlow msiFlow) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public MediatraceManagerResult refreshMediaTrace(String msiEndPointIp, long msiSessionIndex, MsiFlow flow) {
            return null;
        }

        // Takes the certificate as a byte array along with the port, alias and node, and stores
        // none of them, so getEndpoints still returns null and ping answers false afterwards.
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void addEndpoint(String endpointIp, int port, String alias, MsiAuthenticationProperties properties, byte[] certFile, NodeId nodeId, String nodeName) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void removeEndpoint(String endpointIp, NodeId nodeId) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public boolean ping(String endpointIp) {
            return false;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<MsiPerformanceMonitor> getPerformanceMonitors(String endPointIp) {
            return null;
        }

        // Monitor ids are BigInteger. Both create methods return null, so passing their result on
        // to deletePerformanceMonitor or getReportIds passes null.
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public BigInteger createPerformanceMonitor(String endpointIp, MsiFlow msiFlow, FlowStatsType requestType, int intervalTime) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public BigInteger createHostPerformanceMonitor(String endpointIp, int samplingTime) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void deletePerformanceMonitor(String endpointIp, BigInteger perfmonId) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<Long> getReportIds(String endPointIp, BigInteger perfmonId) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public MsiPerformanceMonitorReportResult getReport(String endPointIp, BigInteger perfmonId, long reportId) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void editPerfMonSettings(MsiPerformanceMonitor monitor, MsiPerformanceMonitorSettings settings) {

        }

        // getReports takes a count, while getReport takes a single report id; both return null,
        // and numResults is not range-checked.
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public MsiPerformanceMonitorReportResult getReports(String endPointIp, BigInteger perfmonId, int numResults) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void addMsiPerfmonListener(MsiPerfmonListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void removeMsiPerfmonListener(MsiPerfmonListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<MsiPerformanceMonitor> getMonitors(String endpointIp) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<String> getSupportedModules(String endpointIp) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void addMsiThresholdListener(MsiThresholdListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void removeMsiThresholdListener(MsiThresholdListener listener) {

        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfmon) {
            return null;
        }

        // createThresholdCondition returns a null String, and deleteThresholdCondition takes a
        // BigInteger id that may be null.
        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfmon, MsiThreshold msiThreshold) {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_MSI_ENDPOINTS)
        @CapabilityAccess(Capability.MANAGE_MSI_ENDPOINTS)
        @Override
        public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfmon, BigInteger thresholdId) {

        }

        // subscribe and unSubscribe are the only unannotated methods in this service, and each
        // ignores its endpoint.
        @Override
        public void subscribe(MsiEndpoint endpoint) {

        }

        @Override
        public void unSubscribe(MsiEndpoint endpoint) {

        }
    };

    public static final VsomServerService VSOM_ENDPOINT_SERVICE = new VsomServerService() {

        public boolean isVsom(MappingAddress endpoint) {
            return false;
        }

        @Override
        public List<VsomDevice> getDevices() {
            return null;
        }

        public String getVsomResolution(String ipAddress) {
            return null;
        }

        @Override
        public void addVsomServer(VsomServer newServer) {

        }

        @Override
        public void removeVsomServer(VsomServer server) {

        }

        @Override
        public List<VsomServer> getServers() {
            return null;
        }

        // Both refreshData overloads return a null query id, and getQueryId also returns null, so
        // cancelRefresh receives null when fed from either.
        @Override
        public String refreshData(String queryId) {
            return null;
        }

        @Override
        public void addServerListener(VsomServerMappingListener listener) {

        }

        @Override
        public void removeServerListener(VsomServerMappingListener listener) {

        }

        @Override
        public void addDeviceListener(VsomDeviceMappingListener listener) {

        }

        @Override
        public void removeDeviceListener(VsomDeviceMappingListener listener) {

        }

        // Returns null rather than an empty map, so a lookup by IP address on the result throws
        // NullPointerException unless it is checked first.
        @Override
        public Map<String, String> getIpMap() {
            return null;
        }

        @Override
        public String refreshData(List<VsomServer> vsomServers, String queryId) {
            return null;
        }

        @Override
        public void cancelRefresh(String queryId) {

        }

        @Override
        public String getQueryId() {
            return null;
        }

    };

    public static final CurrentUserWidgetDashboardService WIDGET_DASHBOARD_SERVICE = new CurrentUserWidgetDashboardService() {
        public void saveDashboard(WidgetSettingsDto rootWidgetSettings) {

        }

        public WidgetSettingsDto loadDashboard() {
            return null;
        }
    };

    public static final LanReportService LAN_REPORT_SERVICE = new LanReportService() {
        @Override
        public LanReportEvent queryLanData(LanReportRequest lanReportRequest) {
            return null;
        }

        @Override
        public String generateId() {
            return null;
        }

        public void stopQuery(String id) {

        }

    };

    /**
     * loadColors, getColorsMap and the per-application getters all return null, getDefaultColor
     * included, so an unknown application name has no fallback color; saveColor stores nothing.
     */
    public static final ColorsService NBAR_PROTOCOL_COLORS_SERVICE = new ColorsService() {
        @Override
        public ColorChangeEvent loadColors() {
            return null;
        }

        @Override
        public void saveColor(LiveActionColor nbarProtocolColor) {

        }

        @Override
        public void addColorChangeListener(ColorChangeListener listener) {

        }

        @Override
        public void removeColorChangeListener(ColorChangeListener listener) {

        }

        @Override
        public Map<String, LiveActionColor> getColorsMap() {
            return null;
        }

        // Returns a null java.awt.Color for any application name, and the next getter likewise
        // returns null of the project's own color type.
        @Override
        public Color getColor(String applicationName) {
            return null;
        }

        @Override
        public LiveActionColor getLiveActionColor(String applicationName) {
            return null;
        }

        @Override
        public Color getDefaultColor(String applicationName) {
            return null;
        }
    };

    public static final RoutingService ROUTING_SERVICE = new RoutingService() {
        @Override
        public RoutingResult startCancellable(JobDetail jobDetail) {
            return null;
        }

        public void cancel(JobDetail detail) {

        }

        @Override
        public JobDetail queue(RoutingRequest request) {
            return null;
        }
    };

    public static final LanService LAN_SERVICE = new LanService() {
        @Override
        public LanJobResult startCancellable(JobDetail jobDetail) {
            return null;
        }

        @Override
        public void cancel(JobDetail detail) {

        }

        @Override
        public JobDetail queue(LanRequest request) {
            return null;
        }
    };

    /**
     * Resolver listeners are accepted and dropped, so none is ever notified.
     */
    public static final LanResolverService LAN_RESOLVER_SERVICE = new LanResolverService() {
        @Override
        public void addResolverServiceListener(LanResolverServiceListener listener) {

        }

        @Override
        public void removeResolverServiceListener(LanResolverServiceListener listener) {

        }
    };

    /**
     * All three methods throw UnsupportedOperationException with a message, so registering a
     * listener or firing the data cache here always ends in an unchecked exception, unlike the
     * silent listener methods of most other constants.
     */
    public static final LanStpService LAN_STP_SERVICE = new LanStpService() {
        @Override
        public void addDataListener(StpDataListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeDataListener(StpDataListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void fireDataCache() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    /**
     * getQueryId returns null, cancelQuery accepts any id, and getDeviceSerials returns null
     * rather than an empty list.
     */
    public static final AlertStoreService EPIC_ALERT_STORE_SERVICE = new AlertStoreService() {

        @Override
        public List<DeviceSerial> getDeviceSerials() {
            return null;
        }

        @Override
        public void cancelQuery(String id) {

        }

        @Override
        public String getQueryId() {
            return null;
        }

        // Returns null for any query. The limit is not checked, so 0 or a negative limit behaves
        // like any other, as do a reversed time range and a null severity.
        @Override
        public List<Alert> retrieveAlerts(String queryId, List<AlertQueryType> queryTypes, int limit, String alertType, List<DeviceSerial> deviceSerials, long startTimeMillis, long endTimeMillis, SyslogSeverity severity) {
            return null;
        }

    };

    /**
     * Adding, re-addressing, removing, starting and stopping nodes require MANAGE_NODES with both
     * annotations. The listener, lookup and replicable-state methods are unannotated and return
     * null or nothing.
     */
    public static final OobReplicableNodeManager NODE_MANAGER = new OobReplicableNodeManager() {
        @Override
        public void addNodeManagerListener(NodeManagerListener nodeManagerListener) {
        }

        @Override
        public void removeNodeManagerListener(NodeManagerListener nodeManagerListener) {

        }

        // Returns null instead of the new NodeInfo and never throws ObjectExistsException or
        // LicenseConstraintException, so adding a duplicate name returns normally.
        @RequiresCapabilities(Capability.MANAGE_NODES)
        @CapabilityAccess(Capability.MANAGE_NODES)
        @Override
        public NodeInfo addNode(String name, Ipv4Address address, boolean local) throws ObjectExistsException, LicenseConstraintException {
            return null;
        }

        @RequiresCapabilities(Capability.MANAGE_NODES)
        @CapabilityAccess(Capability.MANAGE_NODES)
        @Override
        public void setNodeAddress(NodeId id, Ipv4Address address) throws NoSuchObjectException {

        }

        @RequiresCapabilities(Capability.MANAGE_NODES)
        @CapabilityAccess(Capability.MANAGE_NODES)
        @Override
        public void removeNode(NodeId id) throws NoSuchObjectException {

        }

        // Returns null, so comparing another NodeId with the local id must call equals on the
        // non-null side.
        @Override
        public NodeId getLocalNodeId() {
            return null;
        }

        @Override
        public List<NodeId> getNodeIds() {
            return null;
        }

        @Override
        public List<NodeInfo> getNodeInfos() {
            return null;
        }

        @Override
        public NodeInfo getNodeInfo(NodeId nodeId) {
            return null;
        }

        // startNode and stopNode declare NoSuchObjectException but return normally for any id,
        // including null.
        @RequiresCapabilities(Capability.MANAGE_NODES)
        @CapabilityAccess(Capability.MANAGE_NODES)
        @Override
        public void startNode(NodeId nodeId) throws NoSuchObjectException {
        }

        @RequiresCapabilities(Capability.MANAGE_NODES)
        @CapabilityAccess(Capability.MANAGE_NODES)
        @Override
        public void stopNode(NodeId nodeId) throws NoSuchObjectException {
        }

        @Override
        public void addOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
        }

        @Override
        public ReplicableState<NodeManagerState> getOobReplicableState() {
            return null;
        }

        @Override
        public ReplicableState<NodeManagerState> getOobReplicableState(ReplicableListener<NodeManagerState, NodeManagerEvent> listener) {
            return null;
        }
    };


    /**
     * Every method throws UnsupportedOperationException with the same message, queries and
     * replicable-state methods included, so any use of this object fails at the first call.
     * requestChanges is the only annotated method, with GROUP_MANAGEMENT through
     * RequiresCapabilities alone.
     */
    public static final ServerGroupService GROUP_SERVICE = new ServerGroupService() {
        @RequiresCapabilities(Capability.GROUP_MANAGEMENT)
        @Override
        public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // getState throws rather than returning null, so a caller cannot read the current state
        // before calling setState or updateState either.
        @Override
        public GroupState getState() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public GroupChangeOpChanges setState(GroupState newState) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public GroupChangeOpChanges updateState(GroupStateUpdate stateUpdate) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void addListener(GroupServiceChangeListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeListener(GroupServiceChangeListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void fireGroupStatusChangedEvent(GroupStatusChangedEvent event) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // Even the boolean queries such as hasGroups throw rather than answering false, unlike the
        // boolean queries of the other services in this class.
        @Override
        public boolean hasGroups() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<GroupIdentifier> getGroupIdList() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<Group2> getGroupList() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasGroup(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Group2 getGroup(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasGroupWithName(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Group2 getGroup(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean isCollapsed(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean isGroupCollapsedStatePersistent(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getGroupName(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getGroupDescription(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public QosNodeStatus getGroupStatus(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // The status map getter throws as well, with no empty-map result like the one in
        // HIERARCHY_MONITOR_MODEL_SERVICE.
        @Override
        public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Set<DeviceSerial> getGroupDeviceSerials(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Color getGroupStatusColor(GroupIdentifier gid) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasGroupWithMember(DeviceSerial serial) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasCollapsedGroupWithMember(DeviceSerial serial) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public GroupIdentifier getGroupIdWithMember(DeviceSerial serial) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Group2 getGroupWithMember(DeviceSerial serial) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasCollapsedGroups() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<GroupIdentifier> getCollapsedGroupIds() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<Group2> getCollapsedGroups() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<GroupIdentifier> getPersistentCollapsedStateGroupIds() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean hasExpandedGroups() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<GroupIdentifier> getExpandedGroupIds() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<Group2> getExpandedGroups() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // The replicable-state methods, which on other constants here return null or do nothing,
        // throw on this one, so a caller that subscribes across several replicable services gets
        // an exception from this object.
        @Override
        public void addOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeOobReplicableListener(ReplicableListener<GroupState, GroupStateUpdate> listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ReplicableState<GroupState> getOobReplicableState() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ReplicableState<GroupState> getOobReplicableState(ReplicableListener<GroupState, GroupStateUpdate> listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
}
